/*
 * Pairs a user with whether they play, sorting by type first and then by the user's own ordering;
 * since enum comparison follows declaration order, players sort before non-players.
 */
package se.brisatra.quizkampen.act.newgame;

import se.brisatra.quizkampen.models.User;

public class VkFriend implements Comparable<VkFriend>{
	private User friend;
	private VkFriendType type;
	
	public VkFriend(User friend, VkFriendType type){
		this.friend = friend;
		this.type = type;
	}

    /**
     * Ties on type fall back to User.compareTo.
     */
    public int compareTo(VkFriend another){
        int res = type.compareTo(another.getType());
        if(res == 0){
            res = friend.compareTo(another.getFriend());
        }
        return res;
    }

	public User getFriend() {
		return friend;
	}

	public void setFriend(User friend) {
		this.friend = friend;
	}
	
	public boolean isPlayer(){
		return type == VkFriendType.PLAYER;
	}
	
	public boolean isNotPlayer(){
		return type == VkFriendType.NOT_PLAYER;
	}

	public VkFriendType getType() {
		return type;
	}

	public void setType(VkFriendType type) {
		this.type = type;
	}
}
