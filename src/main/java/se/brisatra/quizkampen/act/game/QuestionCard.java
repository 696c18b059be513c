package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.QuestionCardFactory;

/**
 * A ViewAnimator that holds the category back card and, once flipped, the question front card. The
 * back card is added in the constructor. The front card is built only at flip time, so it reflects
 * the image cache and the opponent's type at that moment.
 */
public class QuestionCard extends ViewAnimator implements View.OnClickListener, SwipeInterface, Animation.AnimationListener {

	private FrameLayout cardFront, cardBack;
	private QuestionCardAnimationListener cardFlipListner;
	private ProgressDialog progressDialog;
	// Width of the card matters for creation of the front view.
	private int cardWidth;
	private int gameType;
	private boolean isCardFlipped;
	private Question question;
	private Question mActuallyUsedQuestion;
	private Game game;
	private boolean isSwipeEnabled;
	private boolean isCqm;
	private int nImageQuestionRetries;
	private boolean retryToInfinity;
	private boolean isImageQuestionsDisabled;

	public QuestionCard(QkBackgroundActivity context, Question question,
			QuestionCardAnimationListener flipToNextQuestionListener,
			int cardWidth, int gameType, int imageQuestionRetries,
			boolean isImageQuestionDisabled, Game game) {
		super(context);
		this.game = game;
		// A retry count of -1 means image downloads are retried without limit. Any other value is
		// decremented once per finished download attempt.
		this.retryToInfinity = imageQuestionRetries == -1;
		this.nImageQuestionRetries = imageQuestionRetries;
		this.isImageQuestionsDisabled = isImageQuestionDisabled;
		init(question, flipToNextQuestionListener, cardWidth, gameType);
		// First the wrapper's back card will be inserted since it flips
		cardBack = loadBackCard(context);
		addView(cardBack);
	}

	/**
	 * Initiate the card with important data for being able to create create
	 * either cardView front/back when it is time to do so.
	 * 
	 * @param question
	 *            - The Question set for this card
	 * @param flipToNextQuestionListener
	 *            - The flip question listener
	 * @param totalCardWidth
	 *            - The total width of the card
	 * @param gameType
	 *            - The actual game type
	 */
	public void init(Question question,
			QuestionCardAnimationListener flipToNextQuestionListener,
			int totalCardWidth, int gameType) {
		// Total card width
		this.cardWidth = totalCardWidth;
		// Starts as the given question. loadCardFront replaces it with the backup text question
		// when an image question falls back to text.
		this.mActuallyUsedQuestion = question;

		this.question = question;

		this.gameType = gameType;

		// Flip question listener
		this.cardFlipListner = flipToNextQuestionListener;

		// Swiping stays disabled until it is explicitly enabled
		isSwipeEnabled = false;

		// Disable flipping of card until it is back on screen
		isCardFlipped = false;

		// Add the workaround for Kitkat animation Bug
		fixForKitkatAnimationBug();
		this.setId(5);
	}
	
	public void fixForKitkatAnimationBug(){
		// Hardware layers are set only above API 17, and only on card fields that are already
		// assigned. Null fields are skipped.
		if (Build.VERSION.SDK_INT > 17) {
			if (cardFront != null) {
				cardFront.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			if (cardBack != null) {
				cardBack.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
	}

	/*
	 * In order to check if we can show an image question we need to check that
	 * our opponent has the right type set in the opponent_used_type field
	 * (9 or 1).
	 */
	private boolean isImageQuestionOpponent(ImageQuestion qkImageQuestion) {
		// Did the opponent get the imagequestion or not?
		boolean isOpponentImageQuestion = true;

		// Only an unknown or image type from the opponent allows the image version. Any other type
		// makes this card fall back to text to match the opponent.
		int opponentUsedType = qkImageQuestion.getOpponentUsedType();
		if (opponentUsedType == QkQuestion.TYPE_UNKNOWN
				|| opponentUsedType == QkQuestion.TYPE_IMAGE) {
			// The opponent has the same type that we should have, got an image
			// question
			Log.d("yo", "Showing image question, the opponent got one too!");
		} else {
			// The opponent did not get an image question. Show text question
			// instead
			Log.d("yo",
					"The opponent did not get an image question. Showing text question");
			isOpponentImageQuestion = false;
		}
		return isOpponentImageQuestion;
	}

	private void loadCardFront(Context context) {
		// The image version is used only when image questions are enabled, the image is already
		// cached and the opponent also got an image. Otherwise the backup text question is shown.
		// The used type is recorded on the question before the front is built.
		if (question.getType() == QkQuestion.TYPE_IMAGE) {
			ImageQuestion qkImageQuestion = (ImageQuestion) question;
			boolean inCache = ImageCacheHelper.isImageInCache(
					qkImageQuestion.getUrl(), context);
			boolean isOpponentImageQuestion = isImageQuestionOpponent(qkImageQuestion);

			// if image questions is not enabled, show text question.
			// also if both the image is cached and the opponent got a question,
			// we want to show an image question
			if (!isImageQuestionsDisabled && inCache
					&& isOpponentImageQuestion) {
				question.setMyUsedType(1);
				cardFront = QuestionCardFactory.createCardFront(context,
						cardWidth, question, gameType, getIsCqm());

			} else {
				question.setMyUsedType(0);

				// Following is all alternative stuff that we would need to do
				// if we get the QKQuest instead of image question
				cardFront = QuestionCardFactory.createCardFront(context,
						cardWidth,
						mActuallyUsedQuestion = qkImageQuestion
								.getBackupQuestion(), getIsCqm());

				// Answer buttons are refilled only when hosted in a GameActivity.
				if(context instanceof GameActivity){
					((GameActivity)context).getAnsView().getAlternativeButtons().setAlternatives(mActuallyUsedQuestion);
				}
			}
		} else {
			// text question
			question.setMyUsedType(0);
			cardFront = QuestionCardFactory.createCardFront(context, cardWidth,
					question, getIsCqm());
		}

		// Swipes are detected only on the front card. The back card reacts to the click listener
		// set in animateCardIn.
		ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector(
				this, context);

		// Set the listener to the front card view
		cardFront.setOnTouchListener(activitySwipeDetector);
	}

	private FrameLayout loadBackCard(QkBackgroundActivity context) {
		// Generate the back card view
		FrameLayout cardBack = QuestionCardFactory.getCardBackView(context,
				question.getCategory(), cardWidth);
		String categoryName = question.getCategory().getName(context);
		if (categoryName != null) {
			cardBack.setContentDescription(categoryName);
		}

		// Add the workaround for Kitkat animation Bug
		fixForKitkatAnimationBug();

		return cardBack;
	}

	/**
	 * Retries loading the image of an image question when it is not in the
	 * cache.
	 * 
	 * @return true if a download was started and the flip is delayed
	 */
	public boolean retryImageQuestion() {
		// Returns true if the loading of the image question is delayed for some
		// reason. In that case the flip will not happen immediately

		if (((nImageQuestionRetries > 0) || retryToInfinity)
				&& !isImageQuestionsDisabled
				&& question.getType() == QkQuestion.TYPE_IMAGE) {
			// Reached only while retries remain or are unlimited, image questions are enabled and
			// the question is an image question.
			ImageQuestion qkImageQuestion = (ImageQuestion) question;
			boolean isOpponentImageQuestion = isImageQuestionOpponent(qkImageQuestion);
			if (isOpponentImageQuestion == false) {
				// Opponent did not get a image question, no need to retry
				return false;
			}

			boolean inCache = ImageCacheHelper.isImageInCache(
					qkImageQuestion.getUrl(), getContext());

			// A cached image needs no download. Returning false lets flipCard flip immediately.
			if (!inCache) {
				// When the retry is required, show the wait for image dialog
				final String loading = getResources().getString(
						R.string.general_loading);

				// Android requires UI changes on the UI thread so make this check
				Context context = this.getContext();
				// The progress dialog is posted to the UI thread through the Activity when
				// possible. Otherwise it is shown on the calling thread.
				if (context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Show progress dialog in modal view waiting for
							// the image!
							QuestionCard.this.progressDialog = ProgressDialog
									.show(QuestionCard.this.getContext(), "",
											loading);						
						}
					});

				} else {
					progressDialog = ProgressDialog.show(this.getContext(), "",
							loading);
				}

				String uri = qkImageQuestion.getUrl();
				ImageLoader imageLoader = ImageCacheHelper
						.getImageLoader(getContext());

				// Completion, failure and cancellation all go to checkImageResult, so the dialog
				// is dismissed and flipCard re-entered whichever way the download ends. On failure
				// the image is first removed from the cache.
				imageLoader.loadImage(uri, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// Remove from image from cache to retry download later
						// if needed
						ImageCacheHelper.removeImageFromCache(imageUri,QuestionCard.this.getContext());				
						checkImageResult();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						checkImageResult();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						checkImageResult();
					}
				});
				// True tells flipCard to wait. The flip is triggered later from checkImageResult.
				return true;
			}
		}

		return false;
	}

	private void checkImageResult() {
		Context context = getContext();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Dismiss progress dialog, we will now continue but with fresh
				// QkQuest if required
				QuestionCard.this.progressDialog.dismiss();
				QuestionCard.this.progressDialog = null;

				// Now do the flipping from image to text etc
				QuestionCard.this.flipCard();

				// The count drops only after the nested flipCard call, so that call still sees the
				// previous count.
				QuestionCard.this.nImageQuestionRetries--;
			}
		};

		// Loader callbacks are posted to the main looper so the dialog and view changes run on the
		// UI thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(r);
	}

	public void flipCard() {
		// Set first, so onClick ignores further taps while a download is pending.
		isCardFlipped = true;
		// Retry image question will cause flip when image question has
		// finished/failed download
		if (!retryImageQuestion()) {
			// When no retries remain in a monthly quiz, the card does not flip. Dismissing the
			// dialog reports cardFailed instead.
			if (nImageQuestionRetries <= 0 && game instanceof QkMonthlyQuiz) {
                new CustomDialog.Builder(getContext())
                        .withTitle(getContext().getString(R.string.monthly_quiz_lost_connection_title))
                        .withText(getContext().getString(R.string.monthly_quiz_lost_connection_body))
                        .addButton(CustomDialog.Builder.ACTION_POSITIVE, getContext().getString(R.string.general_ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, true, true)
                        .setDismissListener(new Runnable() {
                            @Override
                            public void run() {
                                cardFlipListner.cardFailed();
                            }
                        })
                        .setCancelable(true)
                        .setShowClose(true)
                        .build().show();
			} else {

				// The listener is told first. Then the front is built and added as the second
				// child, and the flip animates from back to front. This card is passed as the
				// animation listener, so its onAnimationStart and onAnimationEnd report
				// startingFlip and questionCardHasFlipped.
				cardFlipListner.cardWillFlip();

				// Loads the cardFront from the current question object
				loadCardFront(getContext());

				// First the wrapper's front card will be inserted
				addView(cardFront);

				AnimationFactory.flipTransition(this,
						AnimationFactory.FlipDirection.LEFT_RIGHT, this);
			}

		}

	}

	// When the user clicks the card, flip it.
	@Override
	public void onClick(View v) {
		// Only the first click starts a flip.
		if (isCardFlipped == false) {
			flipCard();
		}
	}

	@Override
	public void top2bottom(View v) {

	}

	@Override
	public void bottom2top(View v) {

	}

	/*
	 * Card flies out to the right for a positive multiplier and to the left
	 * for a negative one
	 */
	public AnimationSet flyOutAnimation(float widthMultiplier) {
		// The float (positive or negative) decides how much the card will fly
		// in x axle to each side.
		// To avoid confusion: magic number 500 below, is just for the animation
		// time:)
		AnimationSet animationSet = new AnimationSet(true);
		// Example: a multiplier of 2 moves the card two of its own widths to the right while
		// turning it -10 degrees around its centre over 500 ms. Fill-after keeps it in the end
		// position.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, widthMultiplier,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		a.setDuration(500);
		animationSet.addAnimation(a);
		a = new RotateAnimation(0, -10f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(500);
		animationSet.addAnimation(a);
		animationSet.setFillAfter(true);
		this.setId(500);
		final QuestionCard card = this;
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				cardFlipListner.cardWillFlyOut();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				cardFlipListner.cardHasFlewnOut(card);
				// After flying out, the card drops its listener and both views. It must not be
				// flipped or animated again, because those paths use these fields.
				cardFlipListner = null;
				cardFront = null;
				cardBack = null;
			}
		});
		return animationSet;
	}

	/**
	 * Starts the animation of a card coming in from top
	 * 
	 * @param delay
	 */
	public void animateCardIn(int delay) {
		// Back-card clicks are off during the drop-in and restored only when it ends, so the card
		// cannot flip mid-animation.
		cardBack.setOnClickListener(null);
		Animation cardInAnimation = AnimationFactory.inFromTopAnimation(delay,
				null);
		cardInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				cardBack.setOnClickListener(QuestionCard.this);
				cardFlipListner.cardHasAnimatedIn();
			}
		});
		this.startAnimation(cardInAnimation);
	}

	@Override
	public void left2right(View v) {
		// A left-to-right swipe flies the card out to the right.
		flyOut(2f);
	}

	/**
	 * Sets to true if you want the user to be able to swipe the card
	 * 
	 * @param isSwipeEnabled
	 */
	public void setSwipeEnabled(boolean isSwipeEnabled) {
		this.isSwipeEnabled = isSwipeEnabled;
	}

	@Override
	public void right2left(View v) {
		// A right-to-left swipe flies the card out to the left.
		flyOut(-2f);
	}

	private void flyOut(float direction) {
		// The flag is cleared before animating, so only the first swipe or tap counts until
		// swiping is enabled again.
		if (isSwipeEnabled) {
			isSwipeEnabled = false;
			AnimationSet flyOut = flyOutAnimation(direction);
			this.startAnimation(flyOut);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		cardFlipListner.questionCardHasFlipped();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		cardFlipListner.startingFlip();
	}

	@Override
	public void normalClick(View v) {
		// Swiped the card out
		flyOut(2f);
	}

	public void showCopyright() {
		if (this.cardFront != null) {
            View copyRight = cardFront.findViewById(QuestionCardFactory.DISCLAIMER_VIEW_ID);
			if (copyRight != null) {
				copyRight.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void accessibilityReadQuestion(){
		// Requires the front card to exist, so call it only after a flip.
		TextView textQuestion = (TextView) this.cardFront.findViewById(QuestionCardFactory.QUESTION_TEXT_VIEW_ID);
		textQuestion.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	}

	public Question getQuestion() {
		return question;
	}

	public void setIsCqm(boolean isCqm) {
		this.isCqm = isCqm;
	}

	public boolean getIsCqm() {
		return isCqm;
	}



	public Question getActuallyUsedQuestion() {
		return mActuallyUsedQuestion;
	}

}
