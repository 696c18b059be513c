/*
 * Plays one round of a new game through GamePlay, answering three questions, waits for the other
 * side, and then gives up. It logs the first player back onto the game table and opens their
 * statistics. The test checks several things there: the submitted-questions line reading 0 and 0,
 * a zero count with the unit string, and a PieChart as the first child of the pie layout. It also
 * checks for a numbered category row below the list header. The vs-friends screen must then show
 * the player's name.
 */
package se.brisatra.quizkampen.act.stats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.GamePlay;
import se.brisatra.quizkampen.act.game.ShadowFlippingViewAnimator;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a game's round is played first (its category picked by touch)
@Config(shadows = ShadowFlippingViewAnimator.class)
public class StatisticsActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	@Test
	public void myStatsShowTheServersCountsAndAPieThenStatsVsFriends()
	{
		// newGame fills the array with the players' names, and index 0 is the player logged in
		// again afterwards.
		String[] names = new String[2];
		GameActivity game = GamePlay.newGame(names); // a PixDuel (lifeline) game: a round, then given up
		GamePlay.pressPlay(game);
		GamePlay.chooseCategory(game, 0);
		GamePlay.answerRound(game, true, true, true);
		GamePlay.waitForStatus(game, "Waiting");
		// Two taps are needed: the Give up button, then the confirming "GIVE UP".
		GamePlay.tapText("Give up");
		GamePlay.tapText("GIVE UP");
		GameTableActivity table = QkTestHost.loginOnGameTable(names[0]);
		QkTestHost.click(table, table.getString(R.string.stats_stats));
		StatisticsMenuActivity menu = QkTestHost.nextActivity(table, StatisticsMenuActivity.class);
		QkTestHost.click(menu, menu.getString(R.string.game_your_stats));
		StatisticsActivity stats = QkTestHost.nextActivity(menu, StatisticsActivity.class);
		// The stats have loaded once this line shows, filled with 0 and 0, because the player
		// wrote no questions.
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(stats).contains(stats.getString(R.string.stats_submitted_questions_value_pattern, 0, 0)));
		String texts = QkTestHost.screenTexts(stats);
		assertTrue(texts, texts.contains("0 " + stats.getString(R.string.general_n_unit)));
		assertTrue(((ViewGroup) stats.findViewById(R.id.PieChart_layout)).getChildAt(0) instanceof PieChart);

		ListView list = stats.findViewById(R.id.basicList);
		list.setSelection(1); // under the header: the rows of the categories played
		assertTrue(QkTestHost.allTexts(), QkTestHost.screenTexts(stats).contains("1. "));
		// Scrolls to the end so the last rows get laid out; the result of textsAfterFrame is not
		// used.
		list.setSelection(list.getCount() - 1);
		QkTestHost.textsAfterFrame(stats);

		QkTestHost.click(stats, stats.getString(R.string.stats_vs_friends));
		UserStatisticsActivity vs = QkTestHost.nextActivity(stats, UserStatisticsActivity.class);
		// The name is read from the stats screen, which stays behind the vs-friends screen.
		String name = ((TextView) stats.findViewById(R.id.usernameText)).getText().toString();
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(vs).contains(name));
	}
}
