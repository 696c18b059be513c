/*
 * Whether an answer alternative is right or wrong.
 */
package se.brisatra.quizkampen.act.game;

public enum AlternativeStatus {
	CORRECT,
	WRONG
}
