/*
 * The four states a player's answer to one question can be in.
 */
package se.brisatra.quizkampen.act.game;

public enum QkUserAnswerState {
    NOT_ANSWERED, ANSWERED, TIMED_OUT, QUESTION_DISRUPTED
}
