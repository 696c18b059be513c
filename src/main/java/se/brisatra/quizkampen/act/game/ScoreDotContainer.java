/*
 * Stacks a ScoreDot and a centred row of lifeline icons in one RelativeLayout cell. Views added
 * later draw on top, so the order of setLifelines and setScoreDot decides which is in front.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;

public class ScoreDotContainer extends RelativeLayout {

	public ScoreDot scoreDot;

	public ScoreDotContainer(Context context) {
		super(context);
	}

	/**
	 * Each call adds a new icon row that fills the container, one image per lifeline chosen by its
	 * type; earlier rows stay.
	 */
	public void setLifelines(ArrayList<QkLifeline> lifelines) {
		LinearLayout lifelinesView = new LinearLayout(getContext());
		lifelinesView.setOrientation(LinearLayout.HORIZONTAL);
		lifelinesView.setGravity(Gravity.CENTER);
		for (int i = 0; i < lifelines.size(); i++) {

			QkLifeline qkLifeline = lifelines.get(i);
			ImageView lifelineView = new ImageView(getContext());
			lifelineView.setImageResource(QkLifelineViewData
					.getNormalImage(qkLifeline.type));
			lifelinesView.addView(lifelineView);
		}
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(lifelinesView, lp);
	}

	public void setScoreDot(ScoreDot scoreDot) {
		// Kept in a public field so callers can reach the dot after it is added.
		this.scoreDot = scoreDot;
		this.addView(scoreDot);
	}
}
