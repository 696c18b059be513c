/*
 * Tests both answers to an invitation dialog. Setup creates a new user at the game table, has a
 * remote player invite that user and play the first round, and sends a push so the table shows the
 * invite. Each test then answers with OK or Cancel. A decline is checked in three places: on the
 * server through the inviter's game list, in the local list of declined opponents, and by the
 * inviter's name no longer appearing on the table.
 */
package se.brisatra.quizkampen.dialogs;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.brisatra.quizkampen.QkRemotePlayer;
import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivityTest;
import se.brisatra.quizkampen.act.settings.DeclinedOpponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class InviteDialogTest
{
	private GameTableActivity table;
	private QkRemotePlayer inviter;
	private long game;

	@Before
	public void invited()
	{
		QkTestHost.startServer();
		table = QkTestHost.newUserAtGameTable("iv");
		inviter = new QkRemotePlayer("in");
		game = inviter.inviteAndPlayFirstRound(GameTableActivityTest.myId(table));
		QkTestHost.push(0);
		QkTestHost.waitFor(() -> { QkTestHost.settle(); return QkTestHost.windowTexts().contains(inviter.name + " invites you to a game."); });
	}

	@Test
	public void acceptPutsTheGameUnderYourTurn()
	{
		QkTestHost.clickText("OK");
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(table).contains("Your turn against\n" + inviter.name));
	}

	@Test
	public void declineTellsTheServerAndRemembersTheOpponent()
	{
		QkTestHost.clickText("Cancel");
		// Polls because the decline reaches the server only after the click. stateOnServer also
		// asserts that the first game listed is this one, so a different game fails the test
		// instead of being read.
		QkTestHost.waitFor(() -> stateOnServer() == -1);
		assertEquals(inviter.name, DeclinedOpponents.getDeclinedOpponents(table).get(0).getName());
		assertFalse(QkTestHost.screenTexts(table).contains(inviter.name));
	}

	private int stateOnServer()
	{
		JSONObject g = inviter.call("users/current_user_games_m").optJSONObject("user").optJSONArray("games").optJSONObject(0);
		assertEquals(game, g.optLong("game_id"));
		return g.optInt("state");
	}
}
