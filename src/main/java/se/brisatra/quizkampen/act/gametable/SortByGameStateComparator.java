package se.brisatra.quizkampen.act.gametable;

import java.util.Comparator;

import se.brisatra.quizkampen.models.GameState;

/**
 * Sorts the table with the play button first, then by game state, cell type, elapsed time and game
 * id.
 */
public class SortByGameStateComparator implements Comparator<GameTableCell> {
	public SortByGameStateComparator() {

	}

	@Override
	public int compare(GameTableCell gtc1, GameTableCell gtc2) {
		
		// start with game state
		GameState gs1 = gtc1.getGameState();
		GameState gs2 = gtc2.getGameState();

		int comp = 0;
		
		// The play button goes first whichever side it is on.
		if (gtc1.getGameTableCellType() == GameTableCellType.PLAY_BUTTON) {
			comp = -1;
		} else if (gtc2.getGameTableCellType() == GameTableCellType.PLAY_BUTTON) {
			comp = 1;
		} else {
			
			// compares by enum order
			comp = gs1.compareTo(gs2);
			
			// sub sort on cell type when both are on the opponent's turn
			if (comp == 0 && gs1 == GameState.OPPONENT_TURN) {
				// This separates game-less waiting cells (reported as OPPONENT_TURN) from real
				// opponent-turn games by cell type.
				GameTableCellType gtct1 = gtc1.getGameTableCellType();
				GameTableCellType gtct2 = gtc2.getGameTableCellType();
				comp = gtct1.compareTo(gtct2);
			}
			
			// when game is on the same state, sort on elapsed time
			if (comp == 0) {
				// The elapsed time and id steps need a game on both cells.
				Integer seconds1 = new Integer(gtc1.getQkGame().getElapsedTime());
				Integer seconds2 = new Integer(gtc2.getQkGame().getElapsedTime());
	
				comp = seconds1.compareTo(seconds2);			
			}
	
			// if still equal, we sort by game id.
			if (comp == 0) {
				Long id1 = gtc1.getQkGame().getId();
				Long id2 = gtc2.getQkGame().getId();
				comp = id1.compareTo(id2);
			}
			
		}
		return comp;

	}
}
