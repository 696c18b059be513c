/*
 * Callback told once when a running TimerView uses up its total time.
 */
package se.brisatra.quizkampen.act.game;

public interface TimerViewListener {

	void timerHasTimedOut();

}
