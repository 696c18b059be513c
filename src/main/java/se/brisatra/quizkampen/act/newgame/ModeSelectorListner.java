/*
 * Callback for a game-mode choice: any selection, classic, or lifeline.
 */
package se.brisatra.quizkampen.act.newgame;

public interface ModeSelectorListner
{
	void selected();

	void classicModeSelected();

	void lifelineModeSelected();
}
