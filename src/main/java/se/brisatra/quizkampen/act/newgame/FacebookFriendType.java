/*
 * Two states: the friend plays the game, or does not.
 */
package se.brisatra.quizkampen.act.newgame;

public enum FacebookFriendType {
	PLAYER, NOT_PLAYER
}
