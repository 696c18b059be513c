/*
 * Plays the give-up flow on the game screen against a remote player paired through random
 * matchmaking. The button with id 78 is clicked twice: the first time the dialog is cancelled, and
 * the second time it is confirmed. After each choice, the remote player's game list on the server
 * is read to check the game's state. Once the finished game shows Rematch, the same button is
 * clicked a third time and must open the brag activity with a non-empty screenshot file.
 */
package se.brisatra.quizkampen.dialogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.brisatra.quizkampen.QkRemotePlayer;
import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GiveUpGameDialogTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** The game screen's give-up button asks first; giving up ends the game on the server and says so; then brag. */
	@Test
	public void givingUpEndsTheGameOnTheServer()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("gv");
		QkRemotePlayer.drainRandomGames();
		GameTableActivity t2 = GameTableActivityTest.startRandomGame(table);
		QkRemotePlayer r = new QkRemotePlayer("gu");
		// The remote start follows the local one so the two are paired, which makes the Random
		// opponent entry appear for the next click.
		r.call("games/start_random_game", "mode", "1");
		QkTestHost.clickIn(t2, "Random opponent");
		GameActivity game = QkTestHost.nextActivity(t2, GameActivity.class);
		QkTestHost.settle();
		game.findViewById(78).performClick();
		QkTestHost.settle();
		QkTestHost.clickText("Cancel");
		// Cancel must leave the game in state 1 on the server; only the confirmed choice below
		// moves it on, to state 5.
		assertEquals(1, r.call("users/current_user_games_m").optJSONObject("user").optJSONArray("games").optJSONObject(0).optInt("state"));

		game.findViewById(78).performClick();
		QkTestHost.settle();
		QkTestHost.clickText("Give up");
		QkTestHost.waitFor(() -> { QkTestHost.settle(); return QkTestHost.windowTexts().contains("You gave up"); });
		assertEquals(5, r.call("users/current_user_games_m").optJSONObject("user").optJSONArray("games").optJSONObject(0).optInt("state"));

		// the finished game's result can be bragged about: the share list opens on a screenshot of it
		QkTestHost.clickText("You gave up");
		QkTestHost.waitFor(() -> { QkTestHost.settle(); return QkTestHost.screenTexts(game).contains("Rematch"); });
		game.findViewById(78).performClick(); // the share button that replaced Give up
		BragActivity brag = QkTestHost.nextActivity(game, BragActivity.class);
		assertTrue(new java.io.File(brag.getIntent().getStringExtra("KEY_SCREENSHOT")).length() > 0);
	}
}
