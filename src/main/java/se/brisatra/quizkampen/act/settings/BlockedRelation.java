/*
 * Immutable holder for one block relation: the owner id, exposed through the database interface,
 * and the blocked user's id.
 */
package se.brisatra.quizkampen.act.settings;

import se.brisatra.quizkampen.database.QkDatabaseCompatible;

/**
 * A row of qk_blocked_users: user id has blocked blocked user id.
 */
public class BlockedRelation implements QkDatabaseCompatible
{
	private final long id;
	private final long blockedUserId;

	public BlockedRelation(long id, long blockedUserId)
	{
		this.id = id;
		this.blockedUserId = blockedUserId;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public String getStringId()
	{
		// The string id is the decimal form of the id, e.g. 42 gives "42".
		return String.valueOf(id);
	}

	public long getBlocked_User_Id()
	{
		return blockedUserId;
	}
}
