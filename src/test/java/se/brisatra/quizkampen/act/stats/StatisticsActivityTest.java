package se.brisatra.quizkampen.act.stats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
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
		GameTableActivity table = QkTestHost.newUserAtGameTable("sta");
		QkTestHost.click(table, table.getString(R.string.stats_stats));
		StatisticsMenuActivity menu = QkTestHost.nextActivity(table, StatisticsMenuActivity.class);
		QkTestHost.click(menu, menu.getString(R.string.game_your_stats));
		StatisticsActivity stats = QkTestHost.nextActivity(menu, StatisticsActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(stats).contains(stats.getString(R.string.stats_submitted_questions_value_pattern, 0, 0)));
		String texts = QkTestHost.screenTexts(stats);
		assertTrue(texts, texts.contains("0 " + stats.getString(R.string.general_n_unit)));
		assertTrue(((ViewGroup) stats.findViewById(R.id.PieChart_layout)).getChildAt(0) instanceof PieChart);

		ListView list = stats.findViewById(R.id.basicList);
		list.setSelection(list.getCount() - 1);
		QkTestHost.textsAfterFrame(stats);

		QkTestHost.click(stats, stats.getString(R.string.stats_vs_friends));
		UserStatisticsActivity vs = QkTestHost.nextActivity(stats, UserStatisticsActivity.class);
		String name = ((TextView) stats.findViewById(R.id.usernameText)).getText().toString();
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(vs).contains(name));
	}
}
