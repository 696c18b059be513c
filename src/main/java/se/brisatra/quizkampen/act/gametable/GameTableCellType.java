/*
 * Kinds of row a game-table cell can represent; their declaration order is used when cells are
 * compared.
 */
package se.brisatra.quizkampen.act.gametable;

public enum GameTableCellType {
	PLAY_BUTTON, MY_TURN, WAITING_ACCEPT, WAITING_MONTHLY_QUIZ, OPPONENT_TURN, FINISHED
}
