/*
 * Checks that a finished game is announced on the game table and that its rematch button starts a
 * new game. The local user starts a random game after the queue is drained. A remote player then
 * takes a random game, which pairs the two, and gives it up. A push makes the table show the
 * dialog, which must name that opponent, and Rematch must lead to a new table where it is the
 * user's turn against them.
 */
package se.brisatra.quizkampen.dialogs;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.brisatra.quizkampen.QkRemotePlayer;
import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivityTest;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GameFinishedDialogTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** When the opponent gives up, the table announces the win; its rematch button starts a new game against them. */
	@Test
	public void opponentsGiveUpIsAnnouncedAndRematchStartsNewGame()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("gf");
		// Clearing leftover random games lets the two starts that follow, local then remote, match
		// each other rather than a player left from another test.
		QkRemotePlayer.drainRandomGames();
		GameTableActivity t2 = GameTableActivityTest.startRandomGame(table);
		QkRemotePlayer r = new QkRemotePlayer("gr");
		long game = r.call("games/start_random_game", "mode", "1").optJSONObject("game").optLong("game_id");
		r.giveUp(game);
		QkTestHost.push(0);
		QkTestHost.waitFor(() -> { QkTestHost.settle(); return QkTestHost.windowTexts().contains("Game finished"); });
		assertTrue(QkTestHost.windowTexts(), QkTestHost.windowTexts().contains(r.name));

		QkTestHost.afterASecond(); // the app starts at most one game a second
		QkTestHost.clickText("Rematch");
		GameTableActivity t3 = QkTestHost.nextActivity(t2, GameTableActivity.class);
		QkTestHost.leave(t2);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(t3).contains("Your turn against\n" + r.name));
	}
}
