/*
 * Creates two users. The second one goes through settings, user settings and the block list to the
 * block search, finds the first user by name and confirms the block dialog. A fresh login reply
 * from the server must then list that user as blocked. The block-list activity is resumed and must
 * show the name, and then unblock is tapped. The server's blocked list must then be empty, and the
 * local database must return null for the user's blocked users. The logins use the password
 * "secret1" for the user made by newUserAtGameTable.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.support.v7.widget.SearchView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlockPlayerActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/**
	 * Looks up the local user whose id the activity's intent carries under KEY_USER_ID (0 when
	 * absent) and returns that user's name.
	 */
	private static String nameOf(Activity a)
	{
		return new DatabaseHandler(a).getUser(a.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0)).getName();
	}

	/**
	 * Sends the activity through pause and resume via the instrumentation, as when it returns to
	 * the front after the search screen closes; the assertion that follows expects the blocked
	 * name on it.
	 */
	private static void resume(Activity a)
	{
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
	}

	@Test
	public void blockAFoundPlayerThenUnblockHim()
	{
		String other = nameOf(QkTestHost.newUserAtGameTable("ob"));
		GameTableActivity table = QkTestHost.newUserAtGameTable("bl");
		String me = nameOf(table);
		QkTestHost.click(table, table.getString(R.string.settings_desc));
		SettingsActivity settings = QkTestHost.nextActivity(table, SettingsActivity.class);
		QkTestHost.click(settings, settings.getString(R.string.menu_settings));
		UserSettingsActivity user = QkTestHost.nextActivity(settings, UserSettingsActivity.class);
		QkTestHost.click(user, user.getString(R.string.search_block_list));
		BlockPlayerActivity blocked = QkTestHost.nextActivity(user, BlockPlayerActivity.class);

		QkTestHost.click(blocked, blocked.getString(R.string.search_block_player));
		SearchUserBlockActivity search = QkTestHost.nextActivity(blocked, SearchUserBlockActivity.class);
		((SearchView) search.findViewById(R.id.searchView1)).setQuery(other, true);
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(search).contains(other));
		QkTestHost.click(search, other);
		// The confirmation text is the block_player_mess format string filled with the other
		// player's name.
		QkTestHost.waitFor(() -> QkTestHost.allTexts().contains(search.getString(R.string.block_player_mess, other)));
		QkTestHost.click(search, search.getString(android.R.string.yes));
		QkTestHost.waitFor(search::isFinishing);
		// The server's login reply holds the user's blocked list, and its first entry must be the
		// player just blocked.
		assertEquals(other, QkTestHost.loginReply(search, me, "secret1").optJSONObject("user")
				.optJSONArray("blocked").optJSONObject(0).optString("name"));

		resume(blocked);
		assertTrue(QkTestHost.textsAfterFrame(blocked).contains(other));
		QkTestHost.click(blocked, blocked.getString(R.string.unblock_player_desc));
		QkTestHost.waitFor(() -> !QkTestHost.textsAfterFrame(blocked).contains(other));
		assertEquals(0, QkTestHost.loginReply(blocked, me, "secret1").optJSONObject("user").optJSONArray("blocked").length());
		// Once unblocked, the local store has no blocked users, and getBlockedUsers reports that
		// as null, not as an empty list.
		assertEquals(null, new DatabaseHandler(blocked).getBlockedUsers(blocked.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0)));
	}
}
