package se.brisatra.quizkampen.act.game;

import android.view.View;

/**
 * Callbacks from game views to their host. viewAnimatedOffScreen receives the view whose exit
 * animation ended.
 */
public interface GameActivityActionListner {

	/* Save the current answers */
	public void saveanswers();
	/* Reload the view */
	public void reloadView();

	/* Animation end listener, to properly remove views */
	public void viewAnimatedOffScreen(View view);
}
