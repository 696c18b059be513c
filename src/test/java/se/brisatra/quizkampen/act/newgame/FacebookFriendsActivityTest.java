/*
 * Walks a new user from the game table through "Start new game" to the Facebook friends screen. It
 * waits for the prompt asking the player to connect to Facebook, then checks that answering "No"
 * makes the friends activity finish.
 */
package se.brisatra.quizkampen.act.newgame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsActivityTest
{
	/** A player not connected to Facebook is asked to connect first; "No" closes the friends screen. */
	@Test
	public void notConnectedPlayerIsAskedToConnectFirst()
	{
		QkTestHost.startServer();
		GameTableActivity table = QkTestHost.newUserAtGameTable("fb");
		QkTestHost.clickIn(table, "Start new game");
		NewGameActivity newGame = QkTestHost.nextActivity(table, NewGameActivity.class);
		QkTestHost.clickIn(newGame, newGame.getString(R.string.search_fb_friends));
		FacebookFriendsActivity friends = QkTestHost.nextActivity(newGame, FacebookFriendsActivity.class);
		// The prompt is matched through its string resource, so the check follows the app's own
		// wording.
		QkTestHost.waitFor(() -> QkTestHost.allTexts().contains(friends.getString(R.string.search_want_fb_connect)));

		QkTestHost.clickText(friends.getString(android.R.string.no));
		assertTrue(friends.isFinishing());
	}
}
