/*
 * Callbacks passed into a game's give-up handling to report the result.
 */
package se.brisatra.quizkampen.dialogs;

public interface GiveUpDialogListener {

	void removedGameFromDb();

	void userGaveUp(String userId, String gameId);
}
