/*
 * Builds one status row for a game round: a horizontal strip of ScoreDots followed by a text
 * naming the round and the opponent, placed to the strip's right. The dots are sized from the row
 * height and the dot image's aspect ratio, and the text gets a share of the width left over.
 * Callers then report answers in order through addResult or setWrongResult, which fill the dots
 * left to right using the shared currentDotIndex.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class RoundStatusView extends RelativeLayout {

	private ArrayList<ScoreDot> scoreDots;
	/**
	 * Index of the next dot to fill; once it reaches the dot count, further results are ignored.
	 */
	int currentDotIndex;

	public RoundStatusView(Context context, int gameMode, int nDots,
			int rowHeight, int rowHeightReal, int rowWidth, User opponent,
			int roundNbr) {

		super(context);

		LinearLayout linearLayout = new LinearLayout(context);
		// The id lets the text view be anchored RIGHT_OF this strip inside the RelativeLayout.
		linearLayout.setId(60);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		float ratio = ScoreDot.getAspectRatio(context);

		// Add the ScoreDots to view
		int dotHeight = rowHeight;
		// Width keeps the dot image's proportions, e.g. height 40 with ratio 1.0 gives 40.
		int dotWidth = (int) (rowHeight * ratio);

		// to center the dots vertically
		int marginTop = (rowHeightReal - rowHeight) / 2;

		// fill a list with dots for future use
		scoreDots = new ArrayList<ScoreDot>();

		currentDotIndex = 0;

		for (int i = 0; i < nDots; i++) {

			ScoreDot dot = new ScoreDot(context);
			scoreDots.add(dot);
			// add the dots
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					dotWidth, dotHeight);
			// With rowHeightReal 50 and rowHeight 40 this top margin is 5, so the dot sits in the
			// middle of the row.
			lp.setMargins(0, marginTop, 0, 0);
			linearLayout.addView(dot, lp);

		}

		addView(linearLayout);

		// solve width and height of text-view
		int textWidth = rowWidth - dotWidth;
		// Text gets 80% of the width left after one dot width, e.g. rowWidth 400 and dotWidth 40
		// give 360, then 288.
		int textMaxWidth = (int) (0.800F * textWidth);
		int textMaxHeight = dotHeight;

		// create textview
		Resources res = getResources();
		String infoText = res.getString(R.string.game_round_vs_xx);
		// The resource string takes the round number as its first format argument and the opponent
		// name as its second.
		infoText = String.format(infoText, roundNbr, opponent.getName());

		FeoAutoFitTextView2 opponentInfoView = new FeoAutoFitTextView2(context);
		opponentInfoView.setText(infoText);
		opponentInfoView.setGravity(Gravity.LEFT);
		FeoGraphicsHelper.addMiguelStyle1(opponentInfoView);

		// In lifelines mode the text is GONE, so it takes no space in the row.
		if (gameMode == QkGame.GAME_MODE_LIFELINES) {
			opponentInfoView.setVisibility(GONE);

		}

		// add view
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				textMaxWidth, textMaxHeight);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp.addRule(RelativeLayout.RIGHT_OF, linearLayout.getId());
		// Left gap is 2% of the row width, 8 px for a 400 px row.
		rlp.setMargins((int) (0.020F * rowWidth), 0, 0, 0);

		addView(opponentInfoView, rlp);

	}

	/**
	 * Marks the next dot wrong without needing an Alternative; does nothing once every dot is
	 * filled.
	 */
	public void setWrongResult() {
		if (scoreDots.size() > currentDotIndex) {
			ScoreDot currentDot = scoreDots.get(currentDotIndex);
			currentDot.setWrong();
			String wrong = getContext().getString(R.string.write_missing_wrong);
			currentDot.setContentDescription(wrong);
			currentDotIndex++;
		}
	}

	/**
	 * Colours the next dot by the alternative's correctness, sets a matching accessibility
	 * description, then advances the index.
	 */
	public void addResult(Alternative alternative) {

		if (scoreDots.size() > currentDotIndex) {

			ScoreDot currentDot = scoreDots.get(currentDotIndex);

			if (alternative.isCorrectAnswer()) {
				String correct = getContext().getString(
						R.string.write_missing_correct);
				currentDot.setCorrect();
				currentDot.setContentDescription(correct);
			} else {
				String wrong = getContext().getString(
						R.string.write_missing_wrong);
				currentDot.setWrong();
				currentDot.setContentDescription(wrong);
			}
			currentDotIndex++;
		}
	}

}
