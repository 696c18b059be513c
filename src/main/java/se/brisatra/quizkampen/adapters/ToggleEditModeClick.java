/*
 * Callback for a toggle button clicked in a given list row position.
 */
package se.brisatra.quizkampen.adapters;

public interface ToggleEditModeClick
{
	void onToggleButtonClick(int position);
}
