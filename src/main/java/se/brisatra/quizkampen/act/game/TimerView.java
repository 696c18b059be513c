/*
 * A horizontal countdown bar for one question, driven by Handler posts on the thread that created
 * the view. startTimer records the total, then timerRunnable calls updateTimer about every 33 ms,
 * adding real elapsed time to currentTime and redrawing the bar as the share of time left,
 * coloured from green to red. Pausing defers elapsed time rather than dropping it, chargeTimer
 * runs the clock backwards to refill the bar, and doLifelineTime switches to a longer, blue-tinted
 * total. When currentTime reaches the total, the listener is told once and the loop stops;
 * doOutOfTimeAnimation then blinks the bar.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialFloatingBubble;

public class TimerView extends FrameLayout {

	private static final int DOT_ANIMATION_INTERVAL = 500;
	private static final int BLINK_ANIMATION_INTERVAL = 500;
	private static final int TIMER_UPDATE_INTERVAL = 33;

	private String[] dotAnimationTexts = { "", ".", "..", "..." };
	private int dotAnimationTextsIndex;

	private ProgressBar progress;
	private TextView outOfTimeTextView;
	private TextView waitingDotTextView;
	private RelativeLayout waitingWrapper;
	/**
	 * Total in ms used as the bar's maximum; differs from realTotalTime only while lifeline extra
	 * time is active.
	 */
	private int totalTime;
	private int realTotalTime;
	/**
	 * Milliseconds counted against the total; the bar shows totalTime minus this.
	 */
	private int currentTime;
	/**
	 * Milliseconds still to rewind after chargeTimer; while this is above zero the clock runs
	 * backwards.
	 */
	private int chargeTime;
	/**
	 * Time collected while paused, added to currentTime on the next unpaused tick unless it is
	 * cleared first.
	 */
	private int pausedTime;
	private boolean isTimedOut;
	private boolean isLifelineUsed;
	private int timerHeight;
	private boolean isBlinking;
	private int blinkCount;
	private boolean isFlashing;
	private boolean isRunning;
	private boolean isLifelineExtraTime;

	private TimerViewListener timerListener;
	private Handler handler;
	private long previousTime;
	private AccelerateInterpolator interpolator;
	private ShapeDrawable pgBg;
	private boolean isPaused;
	private TutorialFloatingBubble tutorialFloatingBubble;
	private boolean isCqmReview;

	public TimerView(Context context, int timerHeight,
			TimerViewListener timerListener) {
		super(context);
		// Stored before the child views are built, because loadProgressBar and addWaitingText size
		// padding and text from it.
		this.timerHeight = timerHeight;
		handler = new Handler();
		interpolator = new AccelerateInterpolator();
		loadProgressBar();
		initOutOfTimeText();
		addWaitingText();
		this.timerListener = timerListener;

		// Starts hidden until the caller makes it visible.
		setVisibility(View.GONE);

	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
		progress.setMax(totalTime);
	}

	public void setCqmReview(boolean isCqmReview) {
		this.isCqmReview = isCqmReview;
	}

	/**
	 * Clears all timing state without starting the loop; extra time is undone first so the bar is
	 * redrawn against the real total.
	 */
	public void reset() {
		if (isLifelineExtraTime) {
			resetExtraTime();
		}
		currentTime = 0;
		chargeTime = 0;
		pausedTime = 0;
		isLifelineUsed = false;
		isTimedOut = false;
		isPaused = false;
		isBlinking = false;
		isRunning = false;
		updateProgressBar();
	}

	public void startTimer(int milliseconds) {
		currentTime = 0;
		chargeTime = 0;
		pausedTime = 0;
		isTimedOut = false;
		isLifelineUsed = false;
		isPaused = false;
		isBlinking = false;
		isRunning = true;

		realTotalTime = milliseconds;
		setTotalTime(milliseconds);
		// Taken just before posting, so the first tick measures only the delay since this call.
		previousTime = SystemClock.elapsedRealtime();
		handler.post(timerRunnable);
	}

	/**
	 * Restarts the loop only when it is stopped, so a second runnable is not posted; previousTime
	 * is reset so time spent stopped is not counted.
	 */
	public void refreshTimer() {
		if (!isRunning) {
			isRunning = true;
			previousTime = SystemClock.elapsedRealtime();
			handler.post(timerRunnable);
		}
	}

	/**
	 * The loop ends on its next tick because updateTimer then returns false; clearing isBlinking
	 * also ends a running blink.
	 */
	public void stopTimer() {
		isRunning = false;
		isBlinking = false;
	}

	/**
	 * Does not stop the loop; ticks keep running and collect elapsed time in pausedTime.
	 */
	public void pauseTimer() {
		isPaused = true;
	}

	/**
	 * Rewinds the clock to zero: all time used so far becomes chargeTime, and any pending paused
	 * time is discarded.
	 */
	public void chargeTimer() {
		chargeTime = currentTime;
		isLifelineUsed = true;
		pausedTime = 0;
		isPaused = false;
	}

	/**
	 * Passing true discards the time spent paused so it never counts; false lets the next tick add
	 * it to currentTime.
	 */
	public void unPauseTimer(boolean resetTimer) {
		if (resetTimer) {
			pausedTime = 0;
		}
		isPaused = false;
	}

	public void removeListner() {
		timerListener = null;

	}

	/**
	 * Builds the bar as the coloured background layer with the time_bar image over it, clipped
	 * from the left so the visible width follows the progress level.
	 */
	private ClipDrawable getProgressBarWithColor(float progress) {

		pgBg = new ShapeDrawable(new RoundRectShape(new float[] { 4, 4, 4, 4,
				4, 4, 4, 4 }, null, null));

		LayerDrawable ld = new LayerDrawable(new Drawable[] { pgBg,
				getResources().getDrawable(R.drawable.time_bar) });
		ClipDrawable progressDb = new ClipDrawable(ld, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		return progressDb;
	}

	/**
	 * Maps the share of time left to a colour. Normal mode eases it with AccelerateInterpolator,
	 * which by default squares it, then fades green through yellow to red: 1 gives (0,255,0), 0.5
	 * becomes 0.25 and gives (255,127,0), 0 gives (255,0,0).
	 */
	private int getColorProgress(float progress) {
		progress = interpolator.getInterpolation(progress);
		int green;
		int red;
		int blue;

		// During extra time or a refill the colour is a blue base that brightens and darkens by up
		// to 40 along a sine wave, with each channel clamped to 0-255.
		if (isLifelineExtraTime || chargeTime > 0) {
			red = 10;
			green = 97;
			blue = 205;
			float x = FeoGraphicsHelper.interpolate(progress, 0, 3 * (float) Math.PI); // 0-1 => 0-3pi
			int deviation = (int) (40 * (Math.sin(x)));
			red += deviation;
			red = Math.max(0, red);
			red = Math.min(255, red);
			green += deviation;
			green = Math.max(0, green);
			green = Math.min(255, green);
			blue += deviation;
			blue = Math.max(0, blue);
			blue = Math.min(255, blue);
		} else {
			if (progress > 0.5) {
				red = (int) (2 * (1 - progress) * 255);
				green = 255;
			} else {
				red = 255;
				green = (int) (2 * progress * 255);
			}
			blue = 0;
		}

		return Color.argb(225, red, green, blue);
	}

	private void loadProgressBar() {
		FrameLayout bg = new FrameLayout(getContext());
		LayoutParams bgLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bgLayoutParams.setMargins(0, 5, 0, 0);
		bg.setBackgroundResource(R.drawable.time_bar_bg);
		addView(bg, bgLayoutParams);
	
		progress = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		ClipDrawable progressDb = getProgressBarWithColor(1);
		progress.setProgressDrawable(progressDb);
		LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Padding is a fixed share of the timer height, e.g. 4 px for a 30 px timer.
		int padding = (int) (0.13333334f * timerHeight);
		progress.setPadding(padding, padding, padding, padding);
		bg.addView(progress, layoutParams);

	}

	private void initOutOfTimeText() {
		// Added after the bar and filling the whole frame, so the text draws over the bar.
		outOfTimeTextView = AnswerQuestionView.getHelpTextView(getContext());
		outOfTimeTextView.setText(R.string.timed_out);

		LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		addView(outOfTimeTextView, layoutParams);
	}

	private void addWaitingText() {
		Context context = getContext();

		waitingWrapper = new RelativeLayout(getContext());
		LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		addView(waitingWrapper, layoutParams);

		// Text size is half the timer height, in pixels.
		int fontSize = (int) (timerHeight * 0.5f);

		// Waiting for you
		TextView waitingTextView = new TextView(context);
		waitingTextView.setText(R.string.game_wait_button);
		// The id lets the dot text be placed RIGHT_OF this text.
		waitingTextView.setId(12125);
		waitingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		FeoGraphicsHelper.addMiguelStyle1(waitingTextView);

		RelativeLayout.LayoutParams waitingLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		waitingLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		waitingWrapper.addView(waitingTextView, waitingLp);

		// Animated dots
		waitingDotTextView = new TextView(context);
		waitingDotTextView.setText("...");
		waitingDotTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		FeoGraphicsHelper.addMiguelStyle1(waitingDotTextView);
		RelativeLayout.LayoutParams layoutParamsDot = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsDot.addRule(RelativeLayout.RIGHT_OF, 12125);
		// -1 is RelativeLayout.TRUE, which turns the rule on.
		layoutParamsDot.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		waitingWrapper.addView(waitingDotTextView, layoutParamsDot);

		waitingWrapper.setVisibility(View.GONE);
	}

	/**
	 * Seconds counted so far, e.g. 12500 ms gives 12.5; the value drops during a refill because
	 * currentTime runs backwards.
	 */
	public float getTimeSpentInFloat() {
		return currentTime / 1000f;
	}

	private void updateProgressBar() {
		// Remaining ms; pgValue is its share of the total, e.g. 5000 of 20000 used gives 15000 and
		// 0.75.
		int currentProgress = totalTime - currentTime;
		float pgValue = (float) currentProgress / (float) totalTime;

		// Progress bar is always full when reviewing
		if (isCqmReview) {
			pgValue = 1;
		}

		// The black multiplier zeroes the source and the added colour replaces it, so the
		// background is painted in exactly the computed colour.
		pgBg.setColorFilter(new LightingColorFilter(Color.BLACK,
				getColorProgress(pgValue)));

		progress.setProgress(currentProgress);

		if (tutorialFloatingBubble != null) {
			// Keeps the tutorial bubble pointing at the current end of the bar.
			int left = (int) (getWidth() * pgValue);
			tutorialFloatingBubble.setCenterX(left);
		}
	}

	private void startDotAnimation() {
		dotAnimationTextsIndex = 0;
		handler.post(dotRunnable);
	}

	private void toggleDotAnimation() {
		// Cycles the index 1, 2, 3, 0, showing one, two, three and then no dots.
		dotAnimationTextsIndex = ++dotAnimationTextsIndex % 4;
		waitingDotTextView.setText(dotAnimationTexts[dotAnimationTextsIndex]);
	}

	private void startBlinking() {
		isFlashing = false;
		isBlinking = true;
		blinkCount = 0;
		handler.post(blinkRunnable);
	}

	/**
	 * Alternates the bar between full and empty without touching the time state.
	 */
	private void toggleFlashing() {
		isFlashing = !isFlashing;
		if (isFlashing) {
			progress.setProgress(progress.getMax());
		} else {
			progress.setProgress(0);
		}
	}

	public void hideTimerView(int animationDuration) {
		Animation fadeOut = AnimationFactory.fadeOutAnimation(animationDuration,
				this);
		this.startAnimation(fadeOut);
	}

	public void showTimerView(int animationDuration) {
		Animation fadeIn = AnimationFactory.fadeInAnimation(animationDuration,
				this);
		this.startAnimation(fadeIn);
	}

	public boolean updateTimer() {
		boolean reschedule = false;
		if (progress != null && isRunning) {

			// Calculate the time elapsed
			long now = SystemClock.elapsedRealtime();
			long timeDiff = now - previousTime;
			previousTime = now;

			// Paused ticks only bank time and keep the loop alive; the bar is not redrawn.
			if (isPaused) {
				pausedTime += timeDiff;
				reschedule = true;
			} else {
				// If it was paused, add that time to current, and clear the
				// paused value
				if (pausedTime > 0) {
					currentTime += pausedTime;
					pausedTime = 0;
				}

				if (chargeTime > 0) {
					// A refill runs ten times faster than real time, e.g. 6000 ms used is rewound
					// in about 600 ms, at 330 ms per 33 ms tick.
					timeDiff *= 10;
					chargeTime -= timeDiff;
					currentTime -= timeDiff;
					if (currentTime < 0) {
						currentTime = 0;
					}
				} else {
					currentTime += timeDiff;
				}

				// Clamping makes the bar exactly empty and marks the question timed out before the
				// listener is called.
				if (currentTime >= totalTime) {
					currentTime = totalTime;
					isTimedOut = true;
				}

				updateProgressBar();

				if (currentTime < totalTime) {
					reschedule = true;
				} else {
					// After removeListner the timeout passes silently; the loop stops either way.
					if (timerListener != null) {
						timerListener.timerHasTimedOut();
					}
					isRunning = false;
				}
			}
		}

		return reschedule;
	}

	private Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			// Self-reposting loop that ends when updateTimer returns false, i.e. after a timeout
			// or stopTimer.
			if (updateTimer()) {
				handler.postDelayed(this, TIMER_UPDATE_INTERVAL);
			}
		}
	};

	private Runnable dotRunnable = new Runnable() {
		@Override
		public void run() {
			// Dots animate only while paused and stop on the first tick after unpausing.
			if (waitingDotTextView != null && isPaused) {
				toggleDotAnimation();
				handler.postDelayed(this, DOT_ANIMATION_INTERVAL);
			}
		}
	};

	private Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			if (progress != null) {
				// Eight toggles at 500 ms give four seconds of flashing, starting full and ending
				// empty; stopTimer ends it sooner.
				if (blinkCount++ < 8 && isBlinking) {
					toggleFlashing();
					handler.postDelayed(this, BLINK_ANIMATION_INTERVAL);
				} else {
					isBlinking = false;
				}
			}
		}
	};

	/**
	 * Sets the time used directly and redraws, without changing whether the loop is running.
	 */
	public void setCurrentTime(int newTime) {
		currentTime = newTime;
		updateProgressBar();
	}

	public void doOutOfTimeAnimation() {
		AnimationFactory.swooshTextAnimation(outOfTimeTextView);
		startBlinking();

	}

	public void doLifelineTime() {
		// Extra time gives four times the original total, counted from zero, e.g. 20000 ms becomes
		// 80000 ms; the flag also switches the bar to the blue colours.
		setTotalTime(realTotalTime * 4);
		isLifelineExtraTime = true;
		currentTime = 0;

		updateProgressBar();
	}

	/**
	 * Only restores the total; currentTime is left as it is.
	 */
	public void resetExtraTime() {
		setTotalTime(realTotalTime);
		isLifelineExtraTime = false;
	}

	/**
	 * Creates the bubble once, sized from the current width, so the view must already be laid out;
	 * every call re-targets it at this view's window position.
	 */
	public void showTimerTutorial() {
		if (tutorialFloatingBubble == null) {
			int width = (int) (getWidth() * 0.6f);
			int height = timerHeight * 2;
			String text = getContext().getResources().getString(
					R.string.coinstore_time_refills);
			tutorialFloatingBubble = new TutorialFloatingBubble(getContext(),
					text, width, height);
			tutorialFloatingBubble.insert();
		}
		int[] location = new int[2];
		getLocationInWindow(location);
		tutorialFloatingBubble.setTarget(location);
	}

	/**
	 * Clearing the field stops updateProgressBar from moving the hidden bubble.
	 */
	public void hideTimerTutorial() {
		if (tutorialFloatingBubble != null) {
			tutorialFloatingBubble.hide();
			tutorialFloatingBubble = null;
		}
	}
}
