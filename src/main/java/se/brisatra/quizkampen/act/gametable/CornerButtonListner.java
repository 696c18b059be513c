/*
 * Callback pair for corner-button clicks: one method for the TV action, the other for every other
 * action.
 */
package se.brisatra.quizkampen.act.gametable;

public interface CornerButtonListner {
	void onTvClick();
	void onURLClick();
}
