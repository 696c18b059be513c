/*
 * A new user with no friends opens the monthly quiz leaderboards from the statistics menu. The
 * test checks the "no friends" text on the first pager page and the "none have played any" text on
 * the second. It then scrolls the first page's list to its end to reach the country leaderboard
 * entry. That leaderboard must open with no player rows.
 */
package se.brisatra.quizkampen.act.stats;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AggregatedMonthlyQuizTopListActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	@Test
	public void leaderboardsShowNoFriendsForLatestAndYearThenCountryList()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("mq");
		QkTestHost.click(table, table.getString(R.string.stats_stats));
		StatisticsMenuActivity menu = QkTestHost.nextActivity(table, StatisticsMenuActivity.class);
		QkTestHost.click(menu, menu.getString(R.string.monthly_quiz_leaderboards));
		AggregatedMonthlyQuizTopListActivity boards = QkTestHost.nextActivity(menu, AggregatedMonthlyQuizTopListActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(boards).contains("None of your friends have played this quiz yet."));

		((ViewPager) boards.findViewById(R.id.pager)).setCurrentItem(1);
		String noneAny = boards.getString(R.string.monthly_quiz_none_of_your_friends_have_played_any);
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(boards).contains(noneAny));

		((ViewPager) boards.findViewById(R.id.pager)).setCurrentItem(0);
		ListView latest = boards.findViewById(R.id.latest);
		// Selecting the last row scrolls the country leaderboard entry into view; textsAfterFrame
		// is called for its effect before the click, and its result is dropped.
		latest.setSelection(latest.getCount() - 1);
		QkTestHost.textsAfterFrame(boards);
		QkTestHost.click(boards, boards.getString(R.string.monthly_quiz_country_leaderboard_no_format));
		SingleMonthlyQuizTopListActivity country = QkTestHost.nextActivity(boards, SingleMonthlyQuizTopListActivity.class);
		ListView list = country.findViewById(R.id.listView);
		QkTestHost.waitFor(() -> list.getVisibility() == android.view.View.VISIBLE);
		// The list adapter counts header and footer views too, so they are subtracted; zero left
		// means no player rows.
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}
}
