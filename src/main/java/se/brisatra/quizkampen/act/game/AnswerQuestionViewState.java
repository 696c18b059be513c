/*
 * Phases of the answer-question screen, from active through animating to answered.
 */
package se.brisatra.quizkampen.act.game;

public enum AnswerQuestionViewState {
	QUESTION_ACTIVE,
	QUESTION_CARD_ANIMATING,
	QUESTION_ANSWERED
}
