/*
 * Shows the category choice for a round: a header with a prompt and the opponent's name, and three
 * category text views. The constructor inflates the layout and sizes the header from the caller's
 * width and height allowances. The category views are filled and sized only after the first global
 * layout. The caller then runs animateViewsIn. The first click on a category stores its question
 * set on mRound and slides everything out. When the header has faded, the view tells mGameActivity
 * it is off screen and then drops that reference.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

@SuppressLint("ViewConstructor")
public class LinearChooseCategoryView extends RelativeLayout implements ChooseCategoryListener, CleanableView, View.OnClickListener {

	/**
	 * Durations are in milliseconds. Categories slide in over twice ANIMATION_DURATION_IN, which
	 * is 800 ms, while the header fades in over 400 ms.
	 */
	private static final int ANIMATION_DURATION_IN = 400;
	private static final int ANIMATION_DURATION_OUT = 1000;

	/**
	 * The sound starts this many milliseconds after the header fade-in starts, so it lands during
	 * the category slide-in.
	 */
	private static final long CATEGORY_BOOM_SOUND_DELAY = 190;
	private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;

	/**
	 * Once set, onClick ignores every later click, so only one category is ever stored on the
	 * round.
	 */
	private final AtomicBoolean mAlreadyChosen = new AtomicBoolean(false);

	/**
	 * The pixel space the caller grants this view. Every header size and margin here is a fraction
	 * of these two values.
	 */
	private final int mWidthAllowance, mHeightAllowance;
	private final String mOpponentName;
	private final QkRound mRound;
	private final View mHeader;

	/**
	 * This is not final because onHeaderRemoved clears it after the view has left the screen.
	 */
	private GameActivity mGameActivity;

	/**
	 * mHeader must be assigned before init, because the layout callback that init registers reads
	 * the opponent name's text size through it.
	 */
	public LinearChooseCategoryView(@NonNull GameActivity gameActivity, int widthAllowance, int heightAllowance, @NonNull String opponentName, @NonNull QkRound round) {
		super(gameActivity);

		LayoutInflater.from(gameActivity).inflate(R.layout.linear_choose_category, this);

		mGameActivity = gameActivity;
		mWidthAllowance = widthAllowance;
		mHeightAllowance = heightAllowance;
		mOpponentName = opponentName;
		mRound = round;

		mHeader = findViewById(R.id.headerGroup);

		init();
	}

	@Override
	public synchronized void onClick(@NonNull View v) {
		if (!mAlreadyChosen.get() && v instanceof TextView) {
			String text = ((TextView) v).getText().toString();
			List<QkQuestionSet> liQuestionSets = mRound.getQuestionSets();
			for (QkQuestionSet x : liQuestionSets) {
				if (x.getCategory().getName(getContext()).contentEquals(text)) {
					mAlreadyChosen.set(true);
					onCategorySelected(x);
				}
			}
		}
	}

	private void init() {
		initChooseAgainstView((TextView) findViewById(R.id.chooseCategoryAgainst));
		initOpponentNameView((TextView) findViewById(R.id.opponentName));
		initCategoryViews(
				(TextView) findViewById(R.id.firstCategory),
				(TextView) findViewById(R.id.secondCategory),
				(TextView) findViewById(R.id.thirdCategory));

		// Calling invalidate and requestLayout makes the layout params changed by the init helpers
		// take effect.
		invalidate();
		requestLayout();
	}

	private void initChooseAgainstView(@NonNull TextView view) {
		// The side padding is one seventh of the width on each side. With a 700 px width that
		// gives 100 px padding and a 500 px text width. With a 1000 px height the text is 50 px
		// high with a 100 px top margin.
		int headerTextPadding = (int) (mWidthAllowance * .14285714285714285);
		int headerTextHeight = (int) (mHeightAllowance * .05f);
		int headerTextWidth = mWidthAllowance - headerTextPadding * 2;
		int headerTextTopMargin = (int) (mHeightAllowance * .10);

		FeoGraphicsHelper.addMiguelStyle1(view);
		view.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()), Typeface.BOLD);

		// The cast assumes this view sits in a LinearLayout. Other parent types would throw
		// ClassCastException.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.setMargins(0, headerTextTopMargin, 0, 0);
		layoutParams.width = headerTextWidth;
		layoutParams.height = headerTextHeight;
		view.setLayoutParams(layoutParams);
	}

	private void initOpponentNameView(@NonNull TextView view) {
		// The name takes 90% of the width and 8% of the height, so a 700 × 1000 allowance gives
		// 630 × 80 px.
		float textWidthPercentage = .9f;
		int textHeight = (int) (mHeightAllowance * .08f);
		int textWidth = (int) (mWidthAllowance * textWidthPercentage);

		view.setText(mOpponentName);
		FeoGraphicsHelper.addMiguelStyle1(view);
		view.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()), Typeface.BOLD);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.width = textWidth;
		layoutParams.height = textHeight;
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Category widths depend on the container's measured width, so the work waits for a global
	 * layout callback. The callback removes itself first so it runs once. It assumes the round has
	 * at least as many question sets as there are views; otherwise get(i) throws.
	 */
	private void initCategoryViews(final TextView... categoryViews) {
		if (categoryViews != null && categoryViews.length != 0) {
			int categoryTextSidePadding = (int) (mWidthAllowance * .14285714285714285);
			final View catParent = (View) categoryViews[0].getParent();
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((View) categoryViews[0].getParent()).getLayoutParams();
			catParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Below API 16 the removal method has its older name.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						catParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						catParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					List<QkQuestionSet> questionSets = mRound.getQuestionSets();
					// The opponent name's text size caps the category text size, so category
					// labels never render larger than the name.
					float vsTextSize = ((TextView) mHeader.findViewById(R.id.opponentName)).getTextSize();
					for (int i = 0; i < categoryViews.length; i++) {
						TextView view = categoryViews[i];
						Category category = questionSets.get(i).getCategory();
						view.setText(category.getName(getContext()));

						// StateListDrawable uses the first state that matches. The pressed state
						// must therefore be added before WILD_CARD, which matches every state.
						StateListDrawable categoryBackgroundDrawable = new StateListDrawable();
						categoryBackgroundDrawable.addState(
								new int[]{android.R.attr.state_pressed},
								FeoGraphicsHelper.getMaskDrawable(
										mGameActivity,
										R.drawable.cell_all_round_alpha,
										R.drawable.cell_all_round_pressed,
										category.getColor()));
						categoryBackgroundDrawable.addState(
								StateSet.WILD_CARD,
								FeoGraphicsHelper.getMaskDrawable(
										mGameActivity,
										R.drawable.cell_all_round_alpha,
										R.drawable.cell_all_round,
										category.getColor()));

						categoryViews[i].setBackgroundDrawable(categoryBackgroundDrawable);
						categoryViews[i].setOnClickListener(LinearChooseCategoryView.this);
						// These padding values are raw pixels and are not scaled by density.
						categoryViews[i].setPadding(20, 10, 20, 10);

						// The cast assumes each category view is a FeoAutoFitTextView2. Its
						// maximum size is the smaller of the resource limit and the name's size,
						// converted by DpHelper.asIntPixelsFromSp.
						FeoGraphicsHelper.addMiguelStyle1(categoryViews[i]);
						((FeoAutoFitTextView2) categoryViews[i]).setMaxSize(DpHelper.asIntPixelsFromSp(mGameActivity, Math.min(
								getResources().getInteger(R.integer.linear_category_view_max_text_size_px),
								vsTextSize)));

						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) categoryViews[i].getLayoutParams();
						// The width is the parent width minus padding plus margin on each side.
						// For example, 700 − (100 + 0) − (100 + 0) = 500 px.
						params.width = catParent.getWidth()
								- (categoryTextSidePadding + layoutParams.leftMargin)
								- (categoryTextSidePadding + layoutParams.rightMargin);
						categoryViews[i].requestLayout();
					}

					// This pushes the category container down by a further 5% of the height, for
					// example 50 px for a 1000 px allowance.
					layoutParams.setMargins(0, layoutParams.topMargin + (int) (mHeightAllowance * .05), 0, layoutParams.bottomMargin);
				}
			});
		}
	}

	/**
	 * Categories enter from alternating sides: left, right, left.
	 */
	public void animateViewsIn() {
		fadeHeaderIn(ANIMATION_DURATION_IN);
		translateCategoryView(findViewById(R.id.firstCategory), ANIMATION_DURATION_IN * 2, START_POINT_LEFT, true);
		translateCategoryView(findViewById(R.id.secondCategory), ANIMATION_DURATION_IN * 2, START_POINT_RIGHT, true);
		translateCategoryView(findViewById(R.id.thirdCategory), ANIMATION_DURATION_IN * 2, START_POINT_LEFT, true);
	}

	/**
	 * Each category leaves toward the side it came from over 1000 ms. The header fade starts 200
	 * ms later, so it ends last at 1200 ms, and its end callback finishes the view.
	 */
	private void animateViewsOut() {
		translateCategoryView(findViewById(R.id.firstCategory), ANIMATION_DURATION_OUT, START_POINT_LEFT, false);
		translateCategoryView(findViewById(R.id.secondCategory), ANIMATION_DURATION_OUT, START_POINT_RIGHT, false);
		translateCategoryView(findViewById(R.id.thirdCategory), ANIMATION_DURATION_OUT, START_POINT_LEFT, false);
		fadeHeaderOut(ANIMATION_DURATION_OUT, 200);
	}

	@Override
	public void onCategorySelected(@NonNull QkQuestionSet chosenQuestionSet) {
		// The choice is recorded before any animation, so mRound already holds it while the view
		// is still leaving.
		mRound.setChosenQuestionSet(chosenQuestionSet);
		animateViewsOut();
	}

	@Override
	public void cleanView() {
	}

	private void fadeHeaderIn(int duration) {
		Animation fadeIn = AnimationFactory.fadeInAnimation(duration, 0);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						// The sound plays on the executor's thread, not on the UI thread.
						SoundHandler.getInstance(mGameActivity).playSound(mGameActivity, 0);
					}
				};

				// A new single-thread executor is used for each fade-in. Calling shutdown stops it
				// from taking new tasks, but it still runs the task already scheduled and then
				// ends its thread.
				ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
				executor.schedule(task, CATEGORY_BOOM_SOUND_DELAY, TIME_UNIT);
				executor.shutdown();
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mHeader.startAnimation(fadeIn);
	}

	private void fadeHeaderOut(int duration, int delay) {
		Animation alphaAnimation = AnimationFactory.fadeOutAnimation(duration, mHeader);
		alphaAnimation.setStartOffset(delay);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The order matters here: mGameActivity must be told before onHeaderRemoved clears
				// it.
				mGameActivity.viewAnimatedOffScreen(LinearChooseCategoryView.this);
				onHeaderRemoved();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mHeader.startAnimation(alphaAnimation);
	}

	private void translateCategoryView(@NonNull final View target, long durationMillis, @StartPoint final int from, final boolean isIn) {
		Animation animation;
		if (isIn) {
			// Sliding in moves from one parent width off to the left (−1) or right (+1) back to
			// the view's own position. Sliding out runs the reverse path. Y never changes.
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, from == START_POINT_LEFT ? -1f : 1f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		} else {
			animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, from == START_POINT_LEFT ? -1f : 1f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		}

		// AnticipateOvershootInterpolator pulls back slightly before moving and overshoots the end
		// before settling.
		animation.setInterpolator(new AnticipateOvershootInterpolator());
		animation.setDuration(durationMillis);
		animation.setRepeatCount(0);
		target.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Views that slide in become visible as they start. Views that slide out are set
				// to GONE at the end, so they do not snap back once the animation clears.
				if (isIn) {
					target.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!isIn) {
					target.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
	}

	private void onHeaderRemoved() {
		mGameActivity = null;
	}

	/**
	 * These values choose the side a slide uses: LEFT maps to −1 parent width, and any other value
	 * is treated as the right side.
	 */
	private static final int START_POINT_LEFT = 0;
	private static final int START_POINT_RIGHT = 1;

	/**
	 * This annotation only marks the from parameter of translateCategoryView. Nothing restricts
	 * the values passed.
	 */
	@Retention(RetentionPolicy.CLASS)
	private @interface StartPoint {
	}
}
