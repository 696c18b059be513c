package se.brisatra.quizkampen.act.game;

public class TimedOutAlternative extends QuestionAlternative {

	/**
	 * Class representing a timed out question.
	 */

	public static final int TIMED_OUT_INDEX = 9;

	public TimedOutAlternative() {
		// Empty text and the fixed index mark this answer as a timeout rather than a real choice.
		super("", TIMED_OUT_INDEX);
	}
}
