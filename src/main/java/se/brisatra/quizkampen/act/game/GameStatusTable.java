/*
 * Builds a vertical column with one status row per round of a game, giving every row the same
 * size. The constructor derives that size from the available height, the row view's aspect ratio
 * and the available width. It then passes each round to addRow, which picks the row view type from
 * the round's state and the game's give-up or time-out flags.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class GameStatusTable extends LinearLayout{

	private Game game;
	private User user;

	private int actualRowHeight;
	private int actualRowWidth;

	public GameStatusTable(Context context, int pHeight, int pWidth, final Game aGame, final User aUser, int tableRowMargin) {
		super(context);
		setOrientation(VERTICAL);

		game = aGame;
		user = aUser;

		ArrayList<QkRound> rounds = aGame.getRounds();

		int nRows = rounds.size();

		// Height is split evenly between rounds, so zero rounds make this integer division throw
		// ArithmeticException.
		int rowHeight = pHeight / nRows;

		float proportion = GameStatusRowView.getAspectRatio(getContext());
		int rowWidth = (int) (rowHeight * proportion);

		// If the width from the ratio overflows, the width is clamped and the height recomputed:
		// pHeight 600 over 6 rounds gives 100, ratio 4 gives 400, and pWidth 300 then yields a 300
		// by 75 row.
		if (rowWidth > pWidth) {
			rowWidth = pWidth;
			rowHeight = (int) (rowWidth / proportion);
		}

		actualRowHeight = rowHeight;
		actualRowWidth = rowWidth;

		// One LayoutParams instance is shared by every row, so all rows get the same size and
		// bottom gap.
		LayoutParams lp = new LayoutParams(actualRowWidth, actualRowHeight);
		lp.setMargins(0, 0, 0, tableRowMargin);

		for (int i = 0; i < nRows; i++) {
			QkRound round = rounds.get(i);
			addRow(context, lp, round);
		}

	}

	public int getHeightOfBump() {
		// 30% of the row height, so a 100-pixel row gives 30.
		return (int) ((float) actualRowHeight * 0.3);
	}

	private void addRow(Context context, LayoutParams lp, final QkRound round) {
		GameStatusRowView row;
		if (round.isRoundFinished()) {
			row = new GameStatusFinishedRowView(context, actualRowHeight,
					actualRowWidth, round, user, game.getOpponent(), game);

		} else {
			// Reference comparison: only the very object the game returns as its current round
			// gets the current-row view with the turn flag.
			if (game.getCurrentRound() == round) {
				row = new GameStatusCurrentRowView(context, actualRowHeight,
						actualRowWidth, round, user, game.getOpponent(),
						game.isMyTurn(), game);
			} else {
				row = new GameStatusRowView(context, actualRowHeight,
						actualRowWidth, round, user, game.getOpponent(), game);

				// Unfinished rounds other than the current one get turn text when a player gave up
				// or timed out, and the local player's check is tested first.
				if(game.youGaveUp() || game.youTimedOut()) {
					row.addMyTurnText(context);
				} else if(game.opponentGaveUp() || game.opponentTimedOut()) {
					row.addOpponentTurnText(context);
				}
			}
		}
		addView(row, lp);
	}

}
