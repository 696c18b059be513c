/*
 * Builds a two-by-two grid of four answer buttons inside a frame and drives what they show during
 * a question. The constructor sizes the rows and buttons from the given width and height.
 * setAlternatives places the question's alternatives on randomly chosen buttons and records that
 * mapping in mShuffledArray, which showStats later reads. Lifeline calls (showGuard, showShake,
 * setLifelineInformation, getAnsweredCorrect) read and change per-button flags. showShake relies
 * on addLifeLineCrackAnimations having created the crack views first. Each shaken button reports
 * back through shakeFinished, which places and plays that button's crack animation.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.modelinterfaces.Stats;
import se.brisatra.quizkampen.models.QkLifeline;

public class AlternativeButtons extends FrameLayout
		implements AlternativeButton.LifelineShakeAnimationListener {
	/**
	 * Button ids 10 and 20 form the top row and 30 and 40 the bottom row; placeViewInAnswerButton
	 * relies on this split.
	 */
	public static final int BUTTON_1_ID = 10;
	public static final int BUTTON_2_ID = 20;
	public static final int BUTTON_3_ID = 30;
	public static final int BUTTON_4_ID = 40;

	private ArrayList<AlternativeButton> mAlternativeButtons;
	private LinearLayout mRow1;
	private LinearLayout mRow2;
	private AlternativeButton mCorrectButton;
	private AlternativeButton mOpponentButton;
	private int innerMargin;
	/**
	 * One shared instance, so each timed disable posts the same re-enable callback.
	 */
	private final Runnable enableButtonsRunnable = new Runnable() {
		@Override
		public void run() {
			setAlternativeButtonsEnabled(true);
		}
	};
	/**
	 * Maps alternative index i to a position in mAlternativeButtons; it is replaced on every
	 * setAlternatives call.
	 */
	private ArrayList<Integer> mShuffledArray;
	private boolean mShouldShowFlagOnStats;
	/**
	 * Created by addLifeLineCrackAnimations and dropped by clearView; showShake indexes entries 0
	 * and 1.
	 */
	private ImageView[] crackAnimationViews;

	public AlternativeButtons(Context context, int width, int height, int answerLabelWidth,
							  final int spinnerSize,
							  final OnClickListener onClickListener,
							  boolean shouldShowFlagOnStats) {
		this(context, width, height, answerLabelWidth, spinnerSize, onClickListener, null,
				shouldShowFlagOnStats);
	}

	/**
	 * The click and optional touch listeners are attached to each button's background view, not to
	 * the button itself. Example with width 720, height 400 and answerLabelWidth 80: rowHeight
	 * 200, innerSideMargin 20, buttonWidth 320, desired height 176, diff 24, innerMargin 12, both
	 * row heights 188, and circleRadius 34.
	 */
	public AlternativeButtons(Context context, int width, int height, int answerLabelWidth,
							  final int spinnerSize,
							  final OnClickListener onClickListener,
							  @Nullable final OnTouchListener onTouchListener,
							  boolean shouldShowFlagOnStats) {
		super(context);

		mShouldShowFlagOnStats = shouldShowFlagOnStats;
		mAlternativeButtons = new ArrayList<>();

		final int rowWidth = width;
		final int rowHeight = height / 2;

		// A quarter of the answer label width, used as the gap beside each button on the side
		// facing the other column.
		final int innerSideMargin = (int) (((answerLabelWidth / 2) / 2));

		final int buttonWidth = (int) ((rowWidth / 2) - (innerSideMargin * 2));
		final float btnRatio = 1.8095238f;
		// Keeps the button's width-to-height ratio; the row height caps it below.
		final int desiredButtonHeight = (int) (buttonWidth / btnRatio);

		int buttonHeight;
		if (rowHeight < desiredButtonHeight) {
			// Aspect ratio doesn't fit in the space we want to fill
			buttonHeight = rowHeight;
		} else {
			buttonHeight = desiredButtonHeight;
		}

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);

		final int diff = rowHeight - buttonHeight;
		// Half of the spare row height; it is taken off both row heights and given to each button
		// as a top margin.
		innerMargin = (int) (0.5f * diff);
		LinearLayout.LayoutParams row1Params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, rowParams.height);
		row1Params.height -= innerMargin;
		rowParams.height -= innerMargin;
		// The top row is pushed down by a quarter of the spare height (half of innerMargin).
		row1Params.setMargins(0, (int) (0.5 * innerMargin), 0, 0);

		// Radius scales with the row height minus the spare space.
		final int circleRadius = (int) (0.21052631578947f * (rowParams.height - diff));
		// Rect fields are left, top, right, bottom, so left-column buttons get the side gap on
		// their right and right-column buttons on their left.
		Rect row1aMargin = new Rect(0, innerMargin, innerSideMargin, 0);
		AlternativeButton altBtn1 = new AlternativeButton(getContext(), row1aMargin, circleRadius,
				spinnerSize, mShouldShowFlagOnStats);
		altBtn1.setId(BUTTON_1_ID);
		altBtn1.getAlternativeBackgroundView().setOnClickListener(onClickListener);
		if (onTouchListener != null) {
			altBtn1.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
		}
		mAlternativeButtons.add(altBtn1);

		Rect row1bMargin = new Rect(innerSideMargin, innerMargin, 0, 0);
		AlternativeButton altBtn2 = new AlternativeButton(getContext(), row1bMargin, circleRadius,
				spinnerSize, mShouldShowFlagOnStats);
		altBtn2.setId(BUTTON_2_ID);
		altBtn2.getAlternativeBackgroundView().setOnClickListener(onClickListener);
		if (onTouchListener != null) {
			altBtn2.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
		}
		mAlternativeButtons.add(altBtn2);


		Rect row2aMargin = new Rect(0, innerMargin, innerSideMargin, 0);
		AlternativeButton altBtn3 = new AlternativeButton(getContext(), row2aMargin, circleRadius,
				spinnerSize, mShouldShowFlagOnStats);
		altBtn3.setId(BUTTON_3_ID);
		altBtn3.getAlternativeBackgroundView().setOnClickListener(onClickListener);
		if (onTouchListener != null) {
			altBtn3.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
		}
		mAlternativeButtons.add(altBtn3);


		Rect row2bMargin = new Rect(innerSideMargin, innerMargin, 0, 0);
		AlternativeButton altBtn4 = new AlternativeButton(getContext(), row2bMargin, circleRadius,
				spinnerSize, mShouldShowFlagOnStats);
		altBtn4.setId(BUTTON_4_ID);
		altBtn4.getAlternativeBackgroundView().setOnClickListener(onClickListener);
		if (onTouchListener != null) {
			altBtn4.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
		}

		mAlternativeButtons.add(altBtn4);



		LinearLayout buttonContatiner = new LinearLayout(getContext());
		buttonContatiner.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams buttonContainerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);


		// Lets button animations draw outside this frame's bounds; the rows disable clipping for
		// the same reason.
		setClipChildren(false);

		mRow1 = createRowWithButtons(altBtn1, altBtn2, 0, 0);
		mRow2 = createRowWithButtons(altBtn3, altBtn4, 0, 0);
		buttonContatiner.addView(mRow1, row1Params);
		buttonContatiner.addView(mRow2, rowParams);
		buttonContatiner.setGravity(Gravity.CENTER);

		addView(buttonContatiner, buttonContainerParams);

	}

	/**
	 * Both buttons get weight 1, so each takes half the row. The first slides LEFT and the second
	 * RIGHT. The margin arguments are mirrored between the two buttons, and all callers here pass
	 * 0.
	 */
	private LinearLayout createRowWithButtons(
			AlternativeButton btn1, AlternativeButton btn2, int marginFirst, int marginLast) {
		LinearLayout row = new LinearLayout(getContext());
		row.setClipChildren(false);
		btn1.setDirection(AnimationDirection.LEFT);
		btn2.setDirection(AnimationDirection.RIGHT);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		lp1.setMargins(marginLast, 0, marginFirst, 0);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		lp2.setMargins(marginFirst, 0, marginLast, 0);
		row.addView(btn1, lp1);
		row.addView(btn2, lp2);

		return row;
	}


	/**
	 * Row positions come from getLeft and getTop, which stay 0 until the rows have been laid out,
	 * so call this only after layout.
	 */
	public void placeViewInAnswerButton(View view, AlternativeButton button) {

		int buttonL;
		int buttonT;

		if (button.getId() == BUTTON_1_ID || button.getId() == BUTTON_2_ID) {
			buttonL = mRow1.getLeft();
			buttonT = mRow1.getTop();
		} else {
			buttonL = mRow2.getLeft();
			buttonT = mRow2.getTop();
		}

		FrameLayout.LayoutParams params = button.getAlternativeParams(buttonL, buttonT);

		view.setLayoutParams(params);
	}

	public void animateButtonsIn() {
		for (AlternativeButton btn : mAlternativeButtons) {
			btn.animateIn();
		}
	}

	public void animateButtonsOut() {
		for (AlternativeButton btn : mAlternativeButtons) {
			btn.animateOut();
		}
	}

	/**
	 * Example: with shuffled order [2,0,3,1], alternative 0 goes to the third button and
	 * alternative 1 to the first. The opponent button is cleared for each question. The correct
	 * button is only replaced when a correct alternative is found.
	 */
	public void setAlternatives(Question question) {
		mShuffledArray = getShuffledArray(mAlternativeButtons.size());
		mOpponentButton = null;
		for (int i = 0; i < mAlternativeButtons.size(); i++) {
			AlternativeButton btn = mAlternativeButtons.get(mShuffledArray.get(i));
			btn.resetButton();
			Alternative alt = question.getAlternativ(i);

			if (alt.isCorrectAnswer()) {
				mCorrectButton = btn;
			}

			// The flag is true when this alternative has the same server index as the opponent's
			// answer.
			btn.changeAlternative(alt,
					question.getOpponentAnswer() != null
							&& question.getOpponentAnswer().getAnswer() != null
							&& alt.getServerIndex() ==
							question.getOpponentAnswer().getAnswer().getServerIndex());

			QkUserAnswer opAns = question.getOpponentAnswer();
			if (opAns != null && opAns.isAnswered()) {
				Alternative qa = opAns.getAnswer();
				if (qa.getServerIndex() == btn.getAlternative().getServerIndex()) {
					mOpponentButton = btn;
				}
			}

		}
	}

	public AlternativeButton getCorrectButton() {
		return mCorrectButton;
	}

	public AlternativeButton getOpponentButton() {
		return mOpponentButton;
	}

	public int getInnerMargin() {
		return innerMargin;
	}

	/**
	 * Only click listeners are removed; touch listeners stay attached.
	 */
	public void clearView() {
		for (AlternativeButton a : mAlternativeButtons) {
			a.getAlternativeBackgroundView().setOnClickListener(null);
		}
		crackAnimationViews = null;
	}

	private ArrayList<Integer> getShuffledArray(int size) {
		ArrayList<Integer> array = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			array.add(i);
		}
		Collections.shuffle(array);
		return array;
	}

	/**
	 * Only the background views are toggled; a null list is ignored.
	 */
	public void setAlternativeButtonsEnabled(boolean v) {
		if (mAlternativeButtons != null) {
			for (AlternativeButton btn : mAlternativeButtons) {
				btn.getAlternativeBackgroundView().setEnabled(v);
			}
		}
	}

	/**
	 * Blocks input for 2000 ms. Ranks are ascending, so 0 is the lowest share and 3 the highest.
	 * Example with correct 50, wrong 10, 30 and 10: the stable sort gives wrong1 rank 0, wrong3
	 * rank 1, wrong2 rank 2 and correct rank 3.
	 */
	public void showStats(Stats stats) {
		disableAlternativeButtonsForDuration(2000);
		int defaultMax = 0;

		int max = Math.max(stats.getCorrectAnswerPercent(),
				Math.max(stats.getWrong1AnswerPercent(),
						Math.max(stats.getWrong2AnswerPercent(),
								Math.max(stats.getWrong3AnswerPercent(), defaultMax))));

		ArrayList<StatsHolder> values = new ArrayList<>();
		values.add(new StatsHolder(0, stats.getCorrectAnswerPercent()));
		values.add(new StatsHolder(1, stats.getWrong1AnswerPercent()));
		values.add(new StatsHolder(2, stats.getWrong2AnswerPercent()));
		values.add(new StatsHolder(3, stats.getWrong3AnswerPercent()));

		Collections.sort(values, new Comparator<StatsHolder>() {
			@Override
			public int compare(StatsHolder lhs, StatsHolder rhs) {
				return (int) (lhs.value - rhs.value);
			}
		});

		int index0 = 0;
		int index1 = 1;
		int index2 = 2;
		int index3 = 3;
		// Correct = 0
		// First = 1
		// Second = 2
		// Third = 3
		for (int i = 0; i < values.size(); i++) {
			switch (values.get(i).altIndex) {
				case 0:
					index0 = i;
					break;
				case 1:
					index1 = i;
					break;
				case 2:
					index2 = i;
					break;
				case 3:
					index3 = i;
					break;
			}
		}

		// Percentages pair with alternatives in order (correct with 0, wrong1 to wrong3 with 1 to
		// 3), and mShuffledArray finds the button holding each one.
		AlternativeButton btn = mAlternativeButtons.get(mShuffledArray.get(0));

		btn.setStats(stats.getCorrectAnswerPercent(), max, index0);

		btn = mAlternativeButtons.get(mShuffledArray.get(1));

		btn.setStats(stats.getWrong1AnswerPercent(), max, index1);

		btn = mAlternativeButtons.get(mShuffledArray.get(2));

		btn.setStats(stats.getWrong2AnswerPercent(), max, index2);

		btn = mAlternativeButtons.get(mShuffledArray.get(3));

		btn.setStats(stats.getWrong3AnswerPercent(), max, index3);
	}

	public void showGuard() {
		for (AlternativeButton button : mAlternativeButtons) {
			button.setGuarded(true);
		}

	}

	/**
	 * Blocks input for 1400 + 700 ms. Guard-selected and correct buttons are excluded from the
	 * wrong list. After shuffling, the first two wrong buttons shake with a crack view. Any
	 * further wrong button shakes without one, together with the correct button. Example: three
	 * unguarded wrong buttons gives two cracks, and the third shakes alongside the correct one.
	 */
	public void showShake() {
		disableAlternativeButtonsForDuration(1400 + 700);
		ArrayList<AlternativeButton> wrongButtons = new ArrayList<>();
		AlternativeButton correctButton = null;
		for (AlternativeButton btn : mAlternativeButtons) {
			if (!btn.isCorrect() && !btn.isLifelineGuardedSelected()) {
				wrongButtons.add(btn);
			} else {
				if (btn.isCorrect()) {
					correctButton = btn;
				}
			}
		}

		Collections.shuffle(wrongButtons);
		int i = 0;
		for (AlternativeButton btn : wrongButtons) {
			if (i < 2) {
				final ImageView crackAnimation = crackAnimationViews[i];
				btn.shake(true, crackAnimation, this);
			} else {
				btn.shake(false, null, this);
				correctButton.shake(false, null, this);
			}
			i++;
		}
	}

	/**
	 * Plays the frame animation and hides the view again after 560 ms.
	 */
	private void startCrackAnimation(final ImageView crackAnimationView) {
		final AnimationDrawable animationDrawable
				= (AnimationDrawable) crackAnimationView.getDrawable();
		animationDrawable.start();
		crackAnimationView.setVisibility(View.VISIBLE);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				crackAnimationView.setVisibility(View.GONE);
			}
		}, 7 * 80);
	}

	/**
	 * The crack view is twice the background's height, with width taken from the first frame's
	 * aspect ratio, and centred on the button. y is converted to the crack view's parent by
	 * subtracting the parent's window top. Example: a 300 by 170 background with ratio 1.5 gives
	 * 510 by 340, shifted left 105 and up 85.
	 */
	private void startCrackAnimations(AlternativeButton altBtn) {
		View bg = altBtn.getAlternativeBackgroundView();

		int[] v = new int[2];
		bg.getLocationInWindow(v);

		int w = 0;
		int[] l = new int[2];
		((ViewGroup) altBtn.getCrackAnimationView().getParent()).getLocationInWindow(l);
		w = l[1];

		int buttonExplosionRatio = 2;
		int bgHeight = bg.getHeight();

		float ar = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.button_crash_anim_0001);
		int width = (int) (bgHeight * ar * buttonExplosionRatio);

		int height = bgHeight * buttonExplosionRatio;

		FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(width, height);

		int x = v[0];
		int y = v[1] - w;

		int xDiff = (width - bg.getWidth());
		int yDiff = (height - bg.getHeight());

		x -= (xDiff / 2);
		y -= (yDiff / 2);

		rlp.setMargins(x, y, 0, 0);
		// Top-left gravity makes the margins act as offsets from the parent's corner.
		rlp.gravity = Gravity.TOP | Gravity.LEFT;



		final ImageView crackAnimationView = altBtn.getCrackAnimationView();
		crackAnimationView.setLayoutParams(rlp);

		startCrackAnimation(crackAnimationView);
	}


	@Override
	public void shakeFinished(AlternativeButton altBtn) {
		startCrackAnimations(altBtn);
	}

	public void resetActiveLifelines() {
		for (AlternativeButton btn : mAlternativeButtons) {
			btn.setLifelineGuardedSelected(false);
			btn.setGuarded(false);
			btn.fadeOutStats();
		}
	}

	/**
	 * Rebuilds the lists on each call. Type 3 lifelines get the server indices of guard-selected
	 * buttons, type 1 get those removed by 50/50, and other types are left as they are.
	 */
	public void setLifelineInformation(Question question) {
		QkLifeline qkLifeline;
		for (QkLifeline l : question.getMyLifelines()) {
			qkLifeline = l;
			switch (qkLifeline.type) {
				case 3: {
					qkLifeline.guarded = new ArrayList<>();
					for (AlternativeButton altBtn : mAlternativeButtons) {
						if (altBtn.isLifelineGuardedSelected()) {
							qkLifeline.guarded.add(altBtn.getAlternative().getServerIndex());
						}
					}
					break;
				}
				case 1: {
					qkLifeline.removed = new ArrayList<>();
					for (AlternativeButton altBtn : mAlternativeButtons) {
						if (altBtn.lifeline5050Removed) {
							qkLifeline.removed.add(altBtn.getAlternative().getServerIndex());
						}
					}
					break;
				}

			}
		}
	}

	/**
	 * A new call does not cancel a pending re-enable, so overlapping calls turn the buttons back
	 * on at the earliest deadline.
	 */
	public void disableAlternativeButtonsForDuration(int time) {
		setAlternativeButtonsEnabled(false);
		postDelayed(enableButtonsRunnable, time);
	}

	public ArrayList<AlternativeButton> getButtons() {
		return mAlternativeButtons;
	}

	/**
	 * The two views are hidden until a shake uses them.
	 */
	public void addLifeLineCrackAnimations(ViewGroup view) {
		crackAnimationViews = new ImageView[]{
				new ImageView(getContext()),
				new ImageView(getContext())};

		initCrackAnimationView(view, crackAnimationViews[0]);
		initCrackAnimationView(view, crackAnimationViews[1]);
	}

	private void initCrackAnimationView(ViewGroup view, ImageView crackAnimationView) {
		crackAnimationView.setScaleType(ImageView.ScaleType.FIT_XY);
		crackAnimationView.setImageResource(R.drawable.button_crash_anim);
		crackAnimationView.setVisibility(View.GONE);
		view.addView(crackAnimationView);
	}

	/**
	 * Returns true if any guard-selected button is correct, and then lights up only that button.
	 * Otherwise every guard-selected button lights up.
	 */
	public boolean getAnsweredCorrect() {

		boolean answeredCorrect = false;

		for (AlternativeButton btn : mAlternativeButtons) {
			if (btn.isLifelineGuardedSelected()) {
				if (btn.isCorrect()) {
					answeredCorrect = true;
					break;
				}
			}
		}

		for (AlternativeButton btn : mAlternativeButtons) {
			if (btn.isLifelineGuardedSelected()) {
				if (btn.isCorrect() || !answeredCorrect) {
					btn.lightUp();
				}
			}
		}

		return answeredCorrect;
	}


	/**
	 * Pairs an alternative index with its percentage so showStats can sort them and recover each
	 * one's rank.
	 */
	public static class StatsHolder {
		public int altIndex;
		public int value;

		public StatsHolder(int altIndex, int value) {
			this.value = value;
			this.altIndex = altIndex;
		}
	}
}
