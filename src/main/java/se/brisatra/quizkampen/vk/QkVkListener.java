/*
 * Declares callbacks an implementer receives for VK login results, friend-list delivery,
 * cancellation, connection errors, and the start and end of a user-info fetch.
 */
package se.brisatra.quizkampen.vk;

import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.VkFriend;

public interface QkVkListener {
	public void onCancel();
	public void vkFriendListReceived(List<String> vkFriendIdList, Map<String, String> vkFriendsNameHashMap, List<VkFriend> vkFriendsList);
	public void vkLoginSucceeded (String access_token, String expires_in, String user_id, String email);
	public void connectionError();
	public void fetchUserInfoStart();
	public void fetchUserInfoFinished();

}
