/*
 * A quiz answer button built as a FrameLayout that stacks four layers: a selector background, a
 * pulsing guard overlay, an animated percentage bar with a speech bubble, and the answer text.
 * Callers load an Alternative with changeAlternative, slide the button in or out, and then light
 * it up, blink it, shake it away for a 50/50 lifeline, or show answer statistics through setStats.
 * The outer flags isCorrect, isWrong and lifelineGuardedSelected are read by the inner background
 * view's onCreateDrawableState, so each setter refreshes that view's drawable state after changing
 * them. The inner views are non-static inner classes that share buttonMargin and the opponent and
 * flag settings.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;

public class AlternativeButton extends FrameLayout {

	/**
	 * Single-attribute state sets that onCreateDrawableState merges into the background's state,
	 * so the selector drawable can pick the matching look.
	 */
	private static final int[] STATE_CORRECT = { R.attr.state_correct };
	private static final int[] STATE_WRONG = { R.attr.state_wrong };
	private static final int[] STATE_MARKED = { R.attr.state_marked };
	private static final int[] STATE_GUARDED = { R.attr.state_guarded };

	/**
	 * lifeline5050Removed is set by shake and cleared by resetButton; lifelineGuardedSelected also
	 * drives the marked drawable state.
	 */
	public boolean lifeline5050Removed;
	public boolean lifelineGuardedSelected;

	/**
	 * shouldFlash is the stop signal read by the blink worker thread before each sleep;
	 * stopBlinking clears it.
	 */
	private boolean shouldFlash;
	private Handler handler;
	private boolean isFlashing;
	private Rect buttonMargin;
	private Alternative alternative;
	private AnimationDirection direction;
	private ImageView crackAnimationView;

	private AlternativeBackgroundView alternativeBackgroundView;
	private AlternativeGuardView alternativeGuardView;
	private FrameLayout alternativeContainer;
	private AlternativePercentView alternativePercentView;
	private TextView alternativeTextView;

	private boolean isCorrect;
	private boolean isWrong;
	private boolean isGuarded;
	private boolean mIsOpponentAnswer;
	/**
	 * Filled in on the first changeAlternative call as 1.5 times the percent paint's size at that
	 * moment, which the constructor has set to originalTextSize.
	 */
	private Float mBigTextSize;
	private boolean mShouldShowFlagOnStats;

	public Alternative getAlternative() {
		return alternative;
	}

	/**
	 * Children are added to the container in the order background, guard, percent, text, so the
	 * text draws on top. The background and the text take buttonMargin as layout margins, while
	 * the guard and percent views fill the container and inset themselves by buttonMargin in their
	 * own setSizes.
	 */
	public AlternativeButton(Context context, Rect buttonMargin,
			int circleRadius, int cardWidth, boolean shouldShowFlagOnStats) {
		super(context);
		mShouldShowFlagOnStats = shouldShowFlagOnStats;
		this.buttonMargin = buttonMargin;

		alternativeContainer = new FrameLayout(context);
		alternativeTextView = new TextView(context);
		alternativeTextView.setPadding(2, 2, 2, 2);
		FeoGraphicsHelper.addAlternativeButtonStyle(getContext(),
				alternativeTextView, cardWidth);
		alternativeTextView.setGravity(Gravity.CENTER);
		alternativeBackgroundView = new AlternativeBackgroundView(context);
		alternativeBackgroundView.setBackgroundColor(0);
		alternativeBackgroundView
				.setBackgroundResource(R.drawable.alternative_button_selector);
		FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		alp.setMargins(buttonMargin.left, buttonMargin.top, buttonMargin.right,
				buttonMargin.bottom);
		alp.gravity = android.view.Gravity.TOP;
		alternativeContainer.addView(alternativeBackgroundView, alp);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		flp.setMargins(0, 0, 0, 0);
		alternativeGuardView = new AlternativeGuardView(getContext());
		alternativeGuardView.setVisibility(View.GONE);
		alternativeContainer.addView(alternativeGuardView, flp);
		alternativePercentView = new AlternativePercentView(getContext(),
				circleRadius);
		alternativePercentView.setVisibility(View.GONE);
		alternativePercentView.setPadding(0, 0, 0, 0);
		alternativeContainer.addView(alternativePercentView, flp);
		alternativeContainer.addView(alternativeTextView, alp);
		this.addView(alternativeContainer, flp);
		this.setVisibility(View.GONE);

		// A Handler built with no arguments posts to the looper of the thread that constructed
		// this button, which is where the blink toggles run.
		handler = new Handler();
	}

	public ImageView getCrackAnimationView() {
		return crackAnimationView;
	}

	public void setCrackAnimationView(ImageView crackAnimationView) {
		this.crackAnimationView = crackAnimationView;
	}

	/**
	 * Clicks are enabled only while the button is slid in; animateOut also clears the blink flag
	 * so a running blink thread stops its loop.
	 */
	public void animateIn() {
		AnimationFactory.slideIn(this, getDirection(), 500);
		alternativeBackgroundView.setClickable(true);
	}

	public void animateOut() {
		stopBlinking();
		AnimationFactory.slideOut(this, getDirection(), 500);
		alternativeBackgroundView.setClickable(false);
	}

	/**
	 * Resets the percent text size and then sets the bigger size for opponent answers. It then
	 * recomputes the bubble text offsets from the width of "99%" and from the ascent and descent.
	 * For example, with a circleRadius of 40 the original size is 24 and the big size is 36.
	 */
	public void changeAlternative(Alternative alternative,
			boolean isOpponentAnswer) {
		mIsOpponentAnswer = isOpponentAnswer;
		this.alternative = alternative;

		if (mBigTextSize == null)
			mBigTextSize = alternativePercentView.mTextPaint.getTextSize() * 1.5f;
		alternativePercentView.mTextPaint
				.setTextSize(alternativePercentView.originalTextSize);
		alternativePercentView.mTextPaint
				.setTextSize(isOpponentAnswer ? mBigTextSize
						: alternativePercentView.originalTextSize);
		alternativePercentView.textXOffset = (int) alternativePercentView.mTextPaint
				.measureText("99%");
		alternativePercentView.textYOffset = (int) ((alternativePercentView.mTextPaint
				.descent() + alternativePercentView.mTextPaint.ascent()) / 2.0f);

		String alternativeText = alternative.getAlternative();
		alternativeTextView.setText(alternativeText);
		alternativeBackgroundView.setContentDescription(alternativeText);
	}

	public void setDirection(AnimationDirection direction) {
		this.direction = direction;
	}

	public AnimationDirection getDirection() {
		return direction;
	}

	/**
	 * Picks the correct or wrong look from the alternative's own answer flag.
	 */
	public void lightUp() {
		if (alternative.isCorrectAnswer()) {
			setCorrect();
		} else {
			setWrong();
		}
	}

	public void fadeOutStats() {
		if (alternativePercentView.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationFactory.fadeOutAnimation(500,
					alternativePercentView);
			alternativePercentView.startAnimation(animation);
		}
	}

	/**
	 * isWrong and isCorrect are kept mutually exclusive by these two setters.
	 */
	public void setWrong() {
		isWrong = true;
		isCorrect = false;
		alternativeBackgroundView.refreshDrawableState();
	}

	public void setCorrect() {
		isWrong = false;
		isCorrect = true;
		alternativeBackgroundView.refreshDrawableState();
	}

	/**
	 * The guard overlay's visibility is switched inside startPulsing and stopPulsing.
	 */
	public void setGuarded(boolean guarded) {
		isGuarded = guarded;
		if (guarded)
			alternativeGuardView.startPulsing();
		else
			alternativeGuardView.stopPulsing();

		alternativeBackgroundView.refreshDrawableState();
	}

	/**
	 * INVISIBLE hides the guard overlay but keeps its layout space; the flag also adds the marked
	 * state to the background.
	 */
	public void setLifelineGuardedSelected(boolean selected) {
		lifelineGuardedSelected = selected;
		if (selected)
			alternativeGuardView.setVisibility(View.INVISIBLE);
		else
			alternativeGuardView.setVisibility(View.VISIBLE);

		alternativeBackgroundView.refreshDrawableState();
	}

	/**
	 * Clears the look flags, hides the stats, and makes the container visible again, since shake
	 * hides it for a removed alternative.
	 */
	public void resetButton() {
		lifelineGuardedSelected = false;
		isWrong = false;
		isCorrect = false;
		isGuarded = false;
		alternativeBackgroundView.refreshDrawableState();
		alternativePercentView.setVisibility(View.GONE);
		alternativeBackgroundView.setVisibility(View.VISIBLE);
		alternativeContainer.setVisibility(View.VISIBLE);
		lifeline5050Removed = false;
	}

	public void startBlinking() {
		startBlinking(null);
	}

	/**
	 * Blink button up to nine times, 200 ms apart
	 * 
	 * @param onComplete callback run on UI thread once blinking is complete
	 */
	public void startBlinking(final Runnable onComplete) {
		// A worker thread sleeps 200 ms and then posts a toggle to the handler, for at most nine
		// rounds. Because the flag is checked only before each sleep, a stop during a sleep still
		// lets one more toggle through. An interrupt is only printed and the loop carries on.
		// onComplete is posted through View.post even when blinking was stopped early.
		shouldFlash = true;
		Runnable runnable = new Runnable() {
			public void run() {
				for (int i = 0; i < 9 && shouldFlash; i++) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					handler.post(new Runnable() {
						public void run() {
							alternativeBackgroundView.toggleFlash();
						}
					});
				}
				if (onComplete != null) {
					AlternativeButton.this.post(onComplete);
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * These sizes are the background view's, which excludes the buttonMargin margins.
	 */
	public int getButtonWidth() {
		return alternativeBackgroundView.getWidth();
	}

	public int getButtonHeight() {
		return alternativeBackgroundView.getHeight();
	}

	public void stopBlinking() {
		shouldFlash = false;
	}

	/**
	 * Reads the alternative itself, so it ignores setCorrect, setWrong and the flash toggling of
	 * the isCorrect field.
	 */
	public boolean isCorrect() {
		return alternative.isCorrectAnswer();
	}

	public boolean isLifelineGuardedSelected() {
		return lifelineGuardedSelected;
	}

	/**
	 * The repeat count is floor(2100 / (2 × duration)), and the animation plays one more time than
	 * that. For example, a 100 ms shake gives 10 repeats, so 11 plays. The container is hidden and
	 * the listener is called only when lifeline5050Removed is true; setLayoutParams with the same
	 * params requests a new layout.
	 */
	public void shake(final boolean lifeline5050Removed,
			ImageView crackAnimationView,
			final LifelineShakeAnimationListener listener) {
		this.lifeline5050Removed = lifeline5050Removed;
		setCrackAnimationView(crackAnimationView);
		final Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.shake);
		long oneDuration = anim.getDuration();
		anim.setRepeatCount((int) (2100f / (oneDuration * 2f)));
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				AlternativeButton.this.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				if (lifeline5050Removed) {
					alternativeContainer.setVisibility(View.INVISIBLE);
					setLayoutParams(getLayoutParams());
					AlternativeButton.this.clearAnimation();
					listener.shakeFinished(AlternativeButton.this);
				}
			}
		});
		this.startAnimation(anim);
	}

	/**
	 * Shows the percent view and restarts its bar animation.
	 */
	public void setStats(int percent, int max, int index) {
		alternativePercentView.setVisibility(View.VISIBLE);
		alternativePercentView.setStats(percent, max, index);
	}

	/**
	 * Sizes the params to the background, with margins of this button's position, plus the
	 * caller's offsets, plus buttonMargin, in a top-left FrameLayout. For example, getLeft 10,
	 * left 5 and margin.left 4 give a left margin of 19.
	 */
	public FrameLayout.LayoutParams getAlternativeParams(int left, int top) {
		LayoutParams params = new FrameLayout.LayoutParams(
				alternativeBackgroundView.getWidth(),
				alternativeBackgroundView.getHeight());
		params.setMargins(
				getLeft() + left + buttonMargin.left,
				getTop() + top + buttonMargin.top, 0, 0);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		return params;
	}

	public View getAlternativeBackgroundView() {
		return alternativeBackgroundView;
	}

	/**
	 * Forwards the pressed state to the background so its selector shows the pressed look.
	 */
	@Override
	public void setPressed(boolean pressed) {
		alternativeBackgroundView.setPressed(pressed);
		super.setPressed(pressed);
	}

	/**
	 * Draws a nine-patch inset by buttonMargin whose alpha swings from 190 to 105 and back, one
	 * second each way, redrawing on every animator frame while pulsing.
	 */
	public class AlternativeGuardView extends View {
		private Rect mBounds = new Rect();
		private Rect rect = new Rect();
		private ValueAnimator mAlphaAnimator;
		private NinePatchDrawable greenBackground = (NinePatchDrawable) getResources()
				.getDrawable(R.drawable.game_blue_button_bg);

		public AlternativeGuardView(Context context) {
			super(context);
			setSizes();
			mAlphaAnimator = ValueAnimator.ofInt(190, 105);
			mAlphaAnimator.setDuration(1000);
			mAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
			mAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
			mAlphaAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator valueAnimator) {
							postInvalidate();
						}
					});
		}

		/**
		 * Called from the constructor while the size is still zero; the real bounds arrive through
		 * onSizeChanged.
		 */
		private void setSizes() {
			mBounds.set(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom());
			rect.set(mBounds.left + buttonMargin.left,
					mBounds.top + buttonMargin.top, mBounds.right
							- buttonMargin.right, mBounds.bottom
							- buttonMargin.bottom);
			greenBackground.setBounds(rect);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			setSizes();
		}

		public void startPulsing() {
			setVisibility(View.VISIBLE);
			mAlphaAnimator.start();
		}

		public void stopPulsing() {
			setVisibility(View.GONE);
			mAlphaAnimator.cancel();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int animatedValue = (Integer) mAlphaAnimator.getAnimatedValue();
			greenBackground.setAlpha(animatedValue);
			greenBackground.draw(canvas);
		}

	}

	/**
	 * Asks for three extra state slots, enough for the correct, wrong and marked sets that may be
	 * merged.
	 */
	public class AlternativeBackgroundView extends View {

		public AlternativeBackgroundView(Context context) {
			super(context);
		}

		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

			if (isCorrect) {
				mergeDrawableStates(drawableState, STATE_CORRECT);
			}
			if (isWrong) {
				mergeDrawableStates(drawableState, STATE_WRONG);
			}
			if (lifelineGuardedSelected) {
				mergeDrawableStates(drawableState, STATE_MARKED);
			}
			if (isGuarded) {
			}

			return drawableState;
		}

		/**
		 * Runs on the handler's thread. It alternates the outer isCorrect flag so the selector
		 * flips between the correct look and the plain look, and it leaves isWrong untouched.
		 */
		private void toggleFlash() {
			isFlashing = !isFlashing;
			if (isFlashing) {
				isCorrect = false;
				refreshDrawableState();
			} else {
				isCorrect = true;
				refreshDrawableState();
			}
		}

	}

	/**
	 * Draws a bar that grows from the left to the given percentage of the width, plus a speech
	 * bubble and arrow that follow the bar's edge with a counting-up label. It plays a sound
	 * chosen by the index when the growth ends.
	 */
	public class AlternativePercentView extends View {

		private int textXOffset;
		private int percentValue;
		private String percentText;
		private float percentRatio;
		private int percentIndex;
		private Rect mBounds = new Rect();
		private RectF clipRect = new RectF();
		private Rect rect = new Rect();
		private int circleRadius;
		private Paint mCirclePaint;
		private Paint mTextPaint;
		private float originalTextSize;
		private int textYOffset;
		private Drawable greenBackground;
		private Drawable speechBubble;
		private Bitmap flag;
		private Bitmap arrow;
		private ValueAnimator mWidthAnimator;

		public AlternativePercentView(Context context, int circleRadius) {
			super(context);

			this.circleRadius = circleRadius;
			greenBackground = getResources().getDrawable(
					ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL ? R.drawable.game_green_button_bg
							: R.drawable.game_transparent_button_bg);
			speechBubble = getResources().getDrawable(R.drawable.bubble);
			flag = BitmapFactory.decodeResource(getResources(),
					R.drawable.flag_small);
			arrow = BitmapFactory.decodeResource(getResources(),
					R.drawable.bubble_arrow);
			// Scales the flag so that its height equals circleRadius while keeping its aspect
			// ratio. For example, a 60x40 flag with a radius of 20 becomes 30x20.
			float aspect = (float) flag.getHeight() / circleRadius;
			flag = Bitmap.createScaledBitmap(flag, (int) (flag.getWidth() / aspect),
					(int) (flag.getHeight() / aspect), false);

			mCirclePaint = new Paint();
			mCirclePaint.setAntiAlias(true);
			mCirclePaint.setColor(Color.WHITE);
			mTextPaint = new Paint();
			mTextPaint.setColor(Color.BLACK);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setAntiAlias(true);
			// The text is 0.6 of the radius. textYOffset is half of (descent + ascent), a negative
			// value that is later used to centre the text vertically.
			originalTextSize = circleRadius * 0.6f;
			mTextPaint.setTextSize(originalTextSize);
			mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT,
					Typeface.BOLD));

			textYOffset = (int) ((mTextPaint.descent() + mTextPaint.ascent()) / 2.0f);
			setSizes();
			mWidthAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			mWidthAnimator.setInterpolator(new DecelerateInterpolator());
			mWidthAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						public void onAnimationUpdate(
								ValueAnimator valueAnimator) {
							AlternativePercentView.this.postInvalidate();
						}
					});
			mWidthAnimator
					.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
						public void onAnimationStart(
								com.nineoldandroids.animation.Animator animation) {
						}

						// Indexes 0 to 3 play sound ids 16 to 19 in order; any other index plays
						// nothing.
						public void onAnimationEnd(
								com.nineoldandroids.animation.Animator animation) {
							switch (percentIndex) {
							case 0:
								SoundHandler.getInstance(getContext())
								.playSound(getContext(), 16);
								break;
							case 1:
								SoundHandler.getInstance(getContext())
								.playSound(getContext(), 17);
								break;
							case 2:
								SoundHandler.getInstance(getContext())
								.playSound(getContext(), 18);
								break;
							case 3:
								SoundHandler.getInstance(getContext())
								.playSound(getContext(), 19);
								break;
							}
						}

						public void onAnimationCancel(
								com.nineoldandroids.animation.Animator animation) {
						}

						public void onAnimationRepeat(
								com.nineoldandroids.animation.Animator animation) {
						}
					});
		}

		private void setSizes() {
			mBounds.set(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom());
			rect.set(mBounds.left + buttonMargin.left,
					mBounds.top + buttonMargin.top, mBounds.right
							- buttonMargin.right, mBounds.bottom
							- buttonMargin.bottom);
			greenBackground.setBounds(rect);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			setSizes();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The bar's right edge is mBounds.right × fraction × ratio, less the right margin. For
			// example, a width of 400, a ratio of 0.5 and a fraction of 0.5 give 100. The save and
			// restore limit the clip to the bar, so the bubble draws unclipped.
			float animatedFraction = mWidthAnimator.getAnimatedFraction();
			float rectRight = mBounds.right * (animatedFraction) * percentRatio;
			clipRect.set(
					mBounds.left + buttonMargin.left,
					mBounds.top + buttonMargin.top,
					rectRight - buttonMargin.right,
					mBounds.bottom - buttonMargin.bottom);
			int s = canvas.save();
			canvas.clipRect(clipRect);
			greenBackground.draw(canvas);
			canvas.restoreToCount(s);

			String percentText = getPercentText(animatedFraction);

			// Arrow
			float arrowMin = clipRect.left + arrow.getWidth();
			float arrowMax = mBounds.right - arrow.getWidth() - 18;
			float arrowX;
			if (clipRect.right < arrowMin) {
				arrowX = arrowMin;
			} else if (clipRect.right > arrowMax) {
				arrowX = arrowMax;
			} else {
				arrowX = clipRect.right - (arrow.getWidth() / 2f);
			}

			// Bubbles
			float cx = clipRect.right;
			// delta widens the bubbles up to the final ratio. arrowOffset starts at minus the
			// arrow width when delta is 0 and reaches 0 when delta is 1/3.
			float delta = Math.min(animatedFraction, percentRatio);
			Math.max(cx, 0.0f);
			
			// Speech bubble
			int bubbleLargeRight = mBounds.right - circleRadius * 4;
			int bubbleSmallRight = mBounds.right - circleRadius * 2;
			int arrowOffset = Math.round(-arrow.getWidth() + (arrow.getWidth() * delta * 3));
			int bubbleLargeLeft = Math.round(arrowOffset + arrowX - (circleRadius * delta * 4));
			int bubbleSmallLeft = Math.round(arrowOffset + arrowX - (circleRadius * delta * 2));
			
			// Avoid bubble close to the left side to surpass arrow
			bubbleLargeLeft = (int) (bubbleLargeLeft <= arrowMin - arrow.getWidth() ? arrowMin - arrow.getWidth() : bubbleLargeLeft);
			bubbleSmallLeft = (int) (bubbleSmallLeft <= arrowMin - arrow.getWidth() ? arrowMin - arrow.getWidth() : bubbleSmallLeft);
			
			// Bubble anchor point
			int a = greenBackground.getBounds().top;
			if (ProductHelper.getProduct(getContext()) != ProductHelper.PRODUCT_PIXDUEL) {
				a += 10;
			}
			int bottomArrow = a;
			
			int bubbleTop;
			if (ProductHelper.getProduct(getContext()) == ProductHelper.PRODUCT_PIXDUEL) {
				bubbleTop = a-arrow.getHeight();
			} else {
				a += 7;
				bubbleTop = a-arrow.getHeight();
			}

			// Bubble sizes
			float smallHeight = circleRadius * 1.5f;
			float largeHeight = smallHeight * 1.3f;
			
			// Find out whether to show large bubble (flag) or small (no flag)
			if (mIsOpponentAnswer && mShouldShowFlagOnStats) {
				int top = (int) (bubbleTop - largeHeight);
				int actualTop = (top < 0) ? 0 : top;
				int topOffset = Math.abs(top - actualTop);
				speechBubble.setBounds(bubbleLargeLeft, actualTop, bubbleLargeLeft
						+ circleRadius * 4, bubbleTop + topOffset);
				speechBubble.draw(canvas);
				canvas.drawBitmap(
						flag,
						bubbleLargeLeft + 5,
						actualTop + (largeHeight / 2.2f - (flag.getHeight() / 2f)),
						new Paint());
				canvas.drawBitmap(arrow, arrowX, bottomArrow - arrow.getHeight() + topOffset, new Paint());
				// Centres the label half the width of "99%" plus 5 px in from the bubble's right
				// edge, which leaves the left part for the flag.
				canvas.drawText(percentText, bubbleLargeLeft + circleRadius * 4
						- (textXOffset / 2) - 5,
						actualTop + (largeHeight / 2.0f - textYOffset / 2.0f),
						mTextPaint);
			} else {
				int top = (int) (bubbleTop - smallHeight);
				int actualTop = (top < 0) ? 0 : top;
				int topOffset = Math.abs(top - actualTop);
				speechBubble.setBounds(bubbleSmallLeft, actualTop, bubbleSmallLeft
						+ circleRadius * 2, bubbleTop + topOffset);
				speechBubble.draw(canvas);
				canvas.drawBitmap(arrow, arrowX, bottomArrow - arrow.getHeight() + topOffset, new Paint());
				// The small bubble is two radii wide, so left + radius is its centre.
				canvas.drawText(percentText, bubbleSmallLeft + circleRadius,
						actualTop + (smallHeight / 2.0f - textYOffset / 2.0f),
						mTextPaint);
			}

		}

		private String formatPercentText(int percent) {
			return percent + "%";
		}

		/**
		 * The label counts up with the fraction; from 0.99 on, it shows the exact final text so
		 * rounding cannot stop short of it.
		 */
		private String getPercentText(float animatedFraction) {
			return animatedFraction >= .99f ? percentText
					: formatPercentText(Math.round(percentValue
							* animatedFraction));
		}

		/**
		 * The duration scales with percent / max. For example, 30 of 60 takes 1000 ms and percent
		 * equal to max takes 2000 ms. Cancelling first makes a repeat call restart from zero.
		 */
		public void setStats(int percent, int max, int index) {
			percentValue = percent;
			percentText = formatPercentText(percent);
			percentRatio = (float) percent / 100f;
			percentIndex = index;
			mWidthAnimator.cancel();
			mWidthAnimator.setDuration((int) (2000 * ((float) percent / (float) max)));
			mWidthAnimator.start();
		}

	}

	/**
	 * Called only after a shake whose lifeline5050Removed argument was true.
	 */
	public interface LifelineShakeAnimationListener {
		public void shakeFinished(AlternativeButton button);
	}
}
