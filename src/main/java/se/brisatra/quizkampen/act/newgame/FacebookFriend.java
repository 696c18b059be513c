/*
 * Pairs a user with whether they play the game; only the user has a getter.
 */
package se.brisatra.quizkampen.act.newgame;

import se.brisatra.quizkampen.models.User;

public class FacebookFriend {
	private User friend;
	private FacebookFriendType type;

	public FacebookFriend(User friend, FacebookFriendType type) {
		this.friend = friend;
		this.type = type;
	}

	public User getFriend() {
		return friend;
	}
}
