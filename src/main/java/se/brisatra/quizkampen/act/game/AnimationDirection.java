/*
 * Directions in which a button or view animates.
 */
package se.brisatra.quizkampen.act.game;

public enum AnimationDirection {
	LEFT,
	RIGHT,
	TOP,
	BOTTOM
}
