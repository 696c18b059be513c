/*
 * FeoShrinkTextOnTouchHelper calls pressedState when a press starts and normalState when it ends.
 */
package se.brisatra.quizkampen.views;

public interface FeoShrinkTouchListner
{
	void normalState();

	void pressedState();
}
