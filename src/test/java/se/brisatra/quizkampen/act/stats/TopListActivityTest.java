/*
 * Checks the statistics menu and the power-up top list against a running test server. A finished
 * power-up game first gives the server a rated player, and that player's top entry is read
 * straight from the server. A fresh user then opens the menu from the game table. The test
 * compares the menu's texts with the expected entries and, once the list has loaded, compares the
 * first row shown with the server's entry.
 */
package se.brisatra.quizkampen.act.stats;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkRemotePlayer;
import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TopListActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	@Test
	public void pixDuelsMenuOffersOnlyThePowerUpTopListWhichListsTheServersRatings()
	{
		QkRemotePlayer winner = new QkRemotePlayer("tlw"), loser = new QkRemotePlayer("tll");
		loser.giveUp(winner.inviteAndPlayFirstRound(loser.id)); // a power-up game: the winner's rating goes up
		JSONObject first = winner.call("users/top_list_rating_lifelines").optJSONArray("users").optJSONObject(0);
		GameTableActivity table = QkTestHost.newUserAtGameTable("tl");
		QkTestHost.click(table, table.getString(R.string.stats_stats));
		StatisticsMenuActivity menu = QkTestHost.nextActivity(table, StatisticsMenuActivity.class);
		String offered = QkTestHost.textsAfterFrame(menu);
		assertTrue(offered, offered.contains(menu.getString(R.string.stats_tactic_sub)));
		assertFalse(offered, offered.contains(menu.getString(R.string.stats_toplist_country)));
		assertFalse(offered, offered.contains(menu.getString(R.string.stats_q_writers)));

		QkTestHost.clickIn(menu, menu.getString(R.string.stats_tactic));
		TopListActivity top = QkTestHost.nextActivity(menu, TopListActivity.class);
		// The list fills in after the activity opens, so the test polls until the top player's
		// name appears before it reads the screen texts.
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(top).contains(first.optString("name")));
		String shown = QkTestHost.screenTexts(top);
		// Expects the rank, the name and the rating_lifelines value on consecutive lines, each
		// followed by a newline, so a row with the values in another order fails.
		assertTrue(shown, shown.contains("1\n" + first.optString("name") + "\n" + first.optInt("rating_lifelines") + "\n"));
	}
}
