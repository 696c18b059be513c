/*
 * A GameStatusRowView whose only change is the look of its round header; the layout comes from the
 * base class.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.TextView;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class GameStatusFinishedRowView extends GameStatusRowView {

	public GameStatusFinishedRowView(Context context, int rowHeight, int rowWidth, QkRound round,
			User user, User opponent, Game game) {
		super(context, rowHeight, rowWidth, round, user, opponent, game);

	}

	/**
	 * Styles the base header with addMiguelStyle1 before returning it, so subclasses such as
	 * GameStatusCurrentRowView inherit the same look.
	 */
	@Override
	protected TextView getRoundTextView(Context context, String date) {
		TextView roundHeader = super.getRoundTextView(context, date);
		FeoGraphicsHelper.addMiguelStyle1(roundHeader);
		return roundHeader;
	}

}
