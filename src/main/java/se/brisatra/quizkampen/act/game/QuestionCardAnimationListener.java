package se.brisatra.quizkampen.act.game;

import android.view.ViewGroup;

/**
 * Callbacks from QuestionCard. cardFailed replaces the flip callbacks when a monthly quiz gives up
 * on an image. cardHasFlewnOut is the last callback, after which the card drops its listener.
 */
public interface QuestionCardAnimationListener {

	/**
	 * The question has been flipped. Used to disable input from user until we
	 * "show" the question.
	 */
	public void questionCardHasFlipped();

	/**
	 * Called before the card will start to fly out to left or right
	 */
	public void cardWillFlyOut();

	/**
	 * Called when the card has been removed from the UI
	 * @param card
	 */
	public void cardHasFlewnOut(ViewGroup card);

	/**
	 * Called when the card has animated in to center of UI
	 */
	public void cardHasAnimatedIn();

	/**
	 * Called when the card is about to start flipping, not image is required
	 */
	public void cardWillFlip();

	/**
	 * Called when the flip animation of the card starts
	 */
	public void startingFlip();
	
	/**
	 * Called when the QKImagequestion redownload fail.
	 */
	public void cardFailed();

}
