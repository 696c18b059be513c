package se.brisatra.quizkampen.act.newgame;

import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import se.brisatra.quizkampen.QkRemotePlayer;
import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;


/**
 * The very tall screen lets every row and button be laid out without scrolling, so text lookups
 * can reach them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchUserAddActivityTest
{
	private GameTableActivity table;
	private NewGameActivity newGame;

	@Before
	public void onNewGameScreen()
	{
		QkTestHost.startServer();
		table = QkTestHost.newUserAtGameTable("su");
		QkTestHost.clickIn(table, "Start new game");
		newGame = QkTestHost.nextActivity(table, NewGameActivity.class);
	}

	/** Find a player by name and tap them: a game against them is created (PixDuel goes straight to lifeline mode). */
	@Test
	public void foundPlayerCanBeChallenged()
	{
		QkRemotePlayer r = new QkRemotePlayer("so");
		SearchUserAddActivity search = search(r.name);
		((SearchView) search.findViewById(R.id.searchView1)).setQuery("", false); // so that only the row shows the name
		QkTestHost.clickText(r.name);
		GameTableActivity after = QkTestHost.nextActivity(search, GameTableActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(after).contains("Your turn against\n" + r.name));
	}

	/** A found player added as a friend shows in the new-game friend list, and tapping the friend challenges them. */
	@Test
	public void addedFriendCanBeChallengedFromTheFriendList()
	{
		QkRemotePlayer r = new QkRemotePlayer("sf");
		SearchUserAddActivity search = search(r.name);
		ArrayList<View> add = new ArrayList<>();
		search.getWindow().getDecorView().findViewsWithText(add, "Add friend", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		add.get(0).performClick();
		// Wait until the friend is in the local database. The recreated new-game screen builds its
		// friend list from there.
		QkTestHost.waitFor(() -> friendInDb(r) && r.call("users/current_user_games_m") != null);

		QkTestHost.leave(search);
		// Recreating the screen makes it load the friend list again, now with the added friend.
		newGame.recreate();
		QkTestHost.settle();
		QkTestHost.clickText(r.name);
		GameTableActivity after = QkTestHost.nextActivity(newGame, GameTableActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(after).contains("Your turn against\n" + r.name));
	}

	/** Searching for a name nobody has says so. */
	@Test
	public void noHitsSaysSo()
	{
		// The time suffix gives a name that no player from an earlier test can have.
		SearchUserAddActivity search = search("nobody" + System.nanoTime());
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(search).contains("No players found"));
	}

	/**
	 * Checks whether the named player is among the signed-in user's friends in the local database.
	 */
	private boolean friendInDb(QkRemotePlayer r)
	{
		se.brisatra.quizkampen.database.DatabaseHandler db = new se.brisatra.quizkampen.database.DatabaseHandler(table);
		java.util.List<? extends se.brisatra.quizkampen.models.User> friends = db.getFriends(db.getSettings().getCurrentUserID());
		return friends != null && friends.stream().anyMatch(u -> u.getName().equals(r.name)); // null: no friends yet
	}

	private SearchUserAddActivity search(String name)
	{
		QkTestHost.clickIn(newGame, "Find opponent");
		SearchUserAddActivity search = QkTestHost.nextActivity(newGame, SearchUserAddActivity.class);
		((SearchView) search.findViewById(R.id.searchView1)).setQuery(name, true);
		// the name shows in the search box at once, and again in the result row
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(search).split(name, -1).length > 2 || QkTestHost.screenTexts(search).contains("No players found"));
		return search;
	}
}
