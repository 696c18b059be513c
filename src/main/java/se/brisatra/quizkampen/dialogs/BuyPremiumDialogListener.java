/*
 * Callbacks for the two outcomes of the premium upsell dialog.
 */
package se.brisatra.quizkampen.dialogs;

public interface BuyPremiumDialogListener {
	void canceledDialog();

	void openedGooglePlay();
}
