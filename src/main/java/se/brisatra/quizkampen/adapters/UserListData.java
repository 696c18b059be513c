/*
 * One list row: its type selects layout setup, view type and id, and its user, left null by the
 * type-only constructor, is read only for non-button rows.
 */
package se.brisatra.quizkampen.adapters;

import se.brisatra.quizkampen.models.User;

public class UserListData
{
	public User user;
	public UserListType type;

	public enum UserListType
	{
		FRIEND,
		FB_FRIEND,
		FB_FRIEND_ON_POPUP,
		BLOCKED,
		SEARCH,
		SHARE_BUTTON,
		BLOCK_BUTTON
	}

	public UserListData(UserListType type)
	{
		this.type = type;
	}

	public UserListData(User user, UserListType type)
	{
		this.user = user;
		this.type = type;
	}
}
