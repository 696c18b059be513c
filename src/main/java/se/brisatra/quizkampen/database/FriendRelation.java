package se.brisatra.quizkampen.database;

/**
 * A row of qk_friends: user id is a friend of friend id.
 */
public class FriendRelation implements QkDatabaseCompatible
{
	private final long id;
	private final long friendId;

	public FriendRelation(long id, long friendId)
	{
		this.id = id;
		this.friendId = friendId;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public String getStringId()
	{
		return String.valueOf(id);
	}

	public long getFriend_id()
	{
		return friendId;
	}
}
