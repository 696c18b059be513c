/*
 * A button that shows one answer result through custom drawable states instead of separate images.
 * Each setter flips a flag and calls refreshDrawableState, which makes Android rebuild the state
 * set through onCreateDrawableState so the background selector can pick the correct, wrong or
 * explanation look.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.Button;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;

public class ScoreDot extends Button {

	private boolean isCorrect;
	private boolean isWrong;
	private boolean hasRegularExplanation;
	private boolean hasVideoExplanation;
	private static final int[] STATE_CORRECT = { R.attr.state_correct };
	private static final int[] STATE_WRONG = { R.attr.state_wrong };
	private static final int[] STATE_REGULAR_EXPLANATION = {R.attr.state_explanation_regular };
	private static final int[] STATE_VIDEO_EXPLANATION = {R.attr.state_explanation_video };

	public ScoreDot(Context context) {

		super(context);

		// The enterprise product gets a background that also draws badges; every other product
		// gets the plain selector.
		if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			setBackgroundResource(R.drawable.score_dot_with_badges);
		} else {
			setBackgroundResource(R.drawable.score_selector);
		}

	}

	/**
	 * Ratio is read from the grey dot drawable, so callers can size dots before any dot is
	 * created.
	 */
	public static float getAspectRatio(Context context) {
		int resourceID = R.drawable.game_grey_scoredot;
		float ratio = FeoGraphicsHelper.getAspectRatio(context, resourceID);
		return ratio;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		final int drawableStateLenght = 3;
		// Extra slots are reserved so mergeDrawableStates has room for the custom states added
		// below.
		final int[] drawableState = super
				.onCreateDrawableState(extraSpace + drawableStateLenght);

		if (isCorrect) {
			mergeDrawableStates(drawableState, STATE_CORRECT);
		}

		if (isWrong) {
			mergeDrawableStates(drawableState, STATE_WRONG);
		}

		if (hasRegularExplanation) {
			mergeDrawableStates(drawableState, STATE_REGULAR_EXPLANATION);
		}

		if (hasVideoExplanation) {
			mergeDrawableStates(drawableState, STATE_VIDEO_EXPLANATION);
		}

		return drawableState;
	}

	/**
	 * Correct and wrong are kept mutually exclusive, so whichever setter runs last wins.
	 */
	public void setWrong() {
		isWrong = true;
		isCorrect = false;
		refreshDrawableState();
	}

	public void setCorrect() {
		isWrong = false;
		isCorrect = true;
		refreshDrawableState();
	}

	/**
	 * Explanation flags are only ever set, and they combine with correct or wrong rather than
	 * replacing them.
	 */
	void setHasRegularExplanation() {
		hasRegularExplanation = true;
		refreshDrawableState();

	}

	void setHasVideoExplanation() {
		hasVideoExplanation = true;
		refreshDrawableState();
	}
}
