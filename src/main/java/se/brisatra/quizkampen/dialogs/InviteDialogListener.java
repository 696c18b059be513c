/*
 * Receives invitation acceptance and, on dismissal, the invited game's id.
 */
package se.brisatra.quizkampen.dialogs;

public interface InviteDialogListener {
	void invitationAccepted();

	void isShown(long id);
}
