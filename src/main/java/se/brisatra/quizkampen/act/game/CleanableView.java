/*
 * Package-private contract for views that can be asked to release what they hold, through
 * cleanView.
 */
package se.brisatra.quizkampen.act.game;

interface CleanableView {
	void cleanView();
}
