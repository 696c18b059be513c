/*
 * A QuestionAlternative with empty text and the fixed index CANCELED_QUESTION_INDEX.
 */
package se.brisatra.quizkampen.act.game;

public class DisruptedAlternative extends QuestionAlternative {

    public static final int CANCELED_QUESTION_INDEX = 8;

    public DisruptedAlternative() {
        super("", CANCELED_QUESTION_INDEX);
    }
}
