/*
 * Callbacks that PlayGameButton sends for each button state; implementers also expose the
 * GameActivity.
 */
package se.brisatra.quizkampen.act.game;

public interface PlayGameButtonListener {
	GameActivity getGameActivity();

	void synchGamePressed();

	void rematchGamePressed();

	void playGamePressed();

	void topListPressed();
}
