/*
 * A finished-style game row that also adds a whose-turn label, chosen from the timeout and give-up
 * flags.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.TextView;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class GameStatusCurrentRowView extends GameStatusFinishedRowView {

	public GameStatusCurrentRowView(Context context, int rowHeight, int rowWidth, QkRound round, User user, User opponent, boolean myTurn, Game game) {
		super(context, rowHeight, rowWidth, round, user, opponent, game);

		this.game = game;

		// If the opponent timed out or gave up and their dots are not showing, the opponent label
		// is added, and the same holds for you with your label. Otherwise your label appears on
		// your turn unless your dots show, and the opponent label appears on theirs.
		if((!game.opponentTimedOut() && !game.opponentGaveUp()) || opponentDotsAreShowing) {
			if((!game.youTimedOut() && !game.youGaveUp()) || myDotsAreShowing) {
				if(myTurn && !myDotsAreShowing)
					addMyTurnText(context);
				else if(!myTurn)
					addOpponentTurnText(context);
			} else
				addMyTurnText(context);
		} else {
			addOpponentTurnText(context);
		}
	}

	private void addPlayStateTextView(TextView roundHeader) {
	}

}
