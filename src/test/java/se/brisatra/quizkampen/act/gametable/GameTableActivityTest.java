/*
 * Runs the game table against the test server, using real sign-ups and remote players that act
 * through the server's API. It covers random matchmaking, the refresh button, push-driven updates,
 * clearing finished games, and opening a game by tapping its row. startRandomGame goes from a
 * table through the new-game screen to the next table and waits until that table is idle. Each
 * test chains the table it returns.
 */
package se.brisatra.quizkampen.act.gametable;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import se.brisatra.quizkampen.QkRemotePlayer;
import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen qualifier keeps every game row laid out on screen, so text lookups can find
 * every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough for the whole game list
public class GameTableActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** Player A's random game waits with the placeholder until player B asks for one; then each sees the other. */
	@Test
	public void randomOpponentWaitsThenBothPlayersSeeEachOther()
	{
		String a = QkTestHost.uniqueName("ra"), b = QkTestHost.uniqueName("rb");
		GameTableActivity tableA = QkTestHost.signUp(a, "secret1");
		// Empties the random games already waiting on the server, so that A's request starts a new
		// wait instead of joining a game left over from another test.
		QkRemotePlayer.drainRandomGames();
		startRandomGame(tableA);
		// While unmatched, A's row shows the placeholder opponent with a 0-0 score and A's own
		// name.
		assertTrue(QkTestHost.windowTexts().contains("Random opponent 0-0 " + a));

		GameTableActivity tableB = QkTestHost.signUp(b, "secret1");
		GameTableActivity afterB = startRandomGame(tableB);
		// B is paired with A's waiting game, and A has the first turn, so B's table shows it
		// waiting for A.
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(afterB).contains("Waiting for opponent\n" + a));

		// A logs in again and gets a fresh table, which now shows A's turn against B.
		GameTableActivity againA = QkTestHost.loginOnGameTable(a);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(againA).contains("Your turn against\n" + b));
	}

	/** The action-bar refresh button reloads the games once refresh_frequency has passed. */
	@Test
	public void refreshButtonShowsOpponentsGiveUp() throws Exception
	{
		String a = QkTestHost.uniqueName("rf");
		GameTableActivity table = QkTestHost.signUp(a, "secret1");
		QkRemotePlayer.drainRandomGames();
		QkRemotePlayer r = new QkRemotePlayer("rr");
		// The remote player asks for a random game first, so the app's request right after joins
		// this game; its id is kept for the give-up.
		long game = r.call("games/start_random_game", "mode", "1").optJSONObject("game").optLong("game_id");
		GameTableActivity t2 = startRandomGame(table);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(t2).contains(r.name));
		r.giveUp(game);
		// Sleeps a little over two seconds, so that the refresh interval named in the test's
		// comment has passed before the button is tapped.
		Thread.sleep(2100);

		ArrayList<View> found = new ArrayList<>();
		// The action-bar refresh button is found by its content description, not by visible text.
		t2.getWindow().getDecorView().findViewsWithText(found, "Refresh", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		// Once the opponent has given up, the reloaded list holds the game under the
		// finished-games heading.
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(t2).contains("Finished games"));
	}

	/** A push about a game, and one about a second game right after, each show; the trash icon then clears them. */
	@Test
	public void pushesShowFinishedGamesAndClearButtonRemovesThem()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("cl");
		QkRemotePlayer.drainRandomGames();
		QkRemotePlayer r = new QkRemotePlayer("cr"), r2 = new QkRemotePlayer("cs");
		GameTableActivity t2 = startRandomGame(table);
		// Each remote player joins the waiting game the app started just before it, so the table
		// ends up with two games against two opponents.
		long game = r.call("games/start_random_game", "mode", "1").optJSONObject("game").optLong("game_id");
		GameTableActivity t3 = startRandomGame(t2);
		long second = r2.call("games/start_random_game", "mode", "1").optJSONObject("game").optLong("game_id");
		r.giveUp(game);
		// The push, not a refresh, is what makes the table show the given-up game.
		QkTestHost.push(game);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(t3).contains("vs " + r.name));
		r2.giveUp(second);
		QkTestHost.push(second);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(t3).contains("vs " + r2.name));

		ArrayList<View> found = new ArrayList<>();
		t3.getWindow().getDecorView().findViewsWithText(found, "Clear finished games", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		// After clearing, the finished-games heading and both opponents' names must all be gone.
		QkTestHost.waitFor(() -> !QkTestHost.screenTexts(t3).contains("Finished games") && !QkTestHost.screenTexts(t3).contains(r.name)
				&& !QkTestHost.screenTexts(t3).contains(r2.name));
	}

	/** Tapping a game row opens that game. */
	@Test
	public void tapOnGameOpensIt()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("tp");
		QkRemotePlayer.drainRandomGames();
		GameTableActivity t2 = startRandomGame(table);
		// Drops activities started earlier, so the next started activity read below is the one
		// opened by the tap.
		shadowOf(t2).clearNextStartedActivities();
		QkTestHost.clickIn(t2, "Random opponent");
		Intent game = shadowOf(t2).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getLongExtra(DatabaseHandler.KEY_GAME_ID, 0) > 0);
	}

	/**
	 * Taps "Start new game", picks "Random opponent", closes the old table and the new-game
	 * screen, and waits on the new table. The wait lasts until the table shows a random game or a
	 * wait for an opponent, and no refresh is running. Callers must carry on with the returned
	 * table, because the one passed in has been left.
	 */
	public static GameTableActivity startRandomGame(GameTableActivity table)
	{
		QkTestHost.afterASecond(); // the app starts at most one game a second
		QkTestHost.clickIn(table, "Start new game");
		NewGameActivity nga = QkTestHost.nextActivity(table, NewGameActivity.class);
		QkTestHost.clickIn(nga, "Random opponent");
		GameTableActivity next = QkTestHost.nextActivity(nga, GameTableActivity.class);
		QkTestHost.leave(table);
		QkTestHost.leave(nga);
		QkTestHost.waitFor(() -> (QkTestHost.screenTexts(next).contains("Random opponent") || QkTestHost.screenTexts(next).contains("Waiting for opponent"))
				&& !QkRefreshGametableHelper.getHandler().isRefreshing());
		return next;
	}

	/**
	 * Reads the signed-in user's id from the app's local settings database.
	 */
	public static long myId(GameTableActivity table)
	{
		return new DatabaseHandler(table).getSettings().getCurrentUserID();
	}
}
