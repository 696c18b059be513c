/*
 * Two friend kinds; VkFriend sorts them by declaration order, not by code.
 */
package se.brisatra.quizkampen.act.newgame;

public enum VkFriendType {
	PLAYER(0), NOT_PLAYER(1);

	private int code;

	private VkFriendType(int c) {
		code = c;
	}

	public int getCode() {
		return code;
	}
}
