/*
 * Opens the avatar editor from a new user's settings and collects the editor's ViewPagers. It
 * moves the second pager to page 3 and saves. It then waits for the local user's avatar code to
 * read "03" at characters 2 and 3. Finally it checks that a fresh login reply from the server
 * carries that same code.
 */
package se.brisatra.quizkampen.act.settings;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CreateAvatarActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/**
	 * Depth-first walk that appends each ViewPager below v in layout order; it does not descend
	 * into a ViewPager, so pagers nested inside one are not collected.
	 */
	private static void pagers(View v, List<ViewPager> into)
	{
		if (v instanceof ViewPager)
			into.add((ViewPager) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				pagers(((ViewGroup) v).getChildAt(i), into);
	}

	@Test
	public void aNewAvatarIsSavedOnTheServer()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("av");
		QkTestHost.click(table, table.getString(R.string.settings_desc));
		SettingsActivity settings = QkTestHost.nextActivity(table, SettingsActivity.class);
		QkTestHost.click(settings, settings.getString(R.string.menu_avatar));
		CreateAvatarActivity avatar = QkTestHost.nextActivity(settings, CreateAvatarActivity.class);
		List<ViewPager> rows = new ArrayList<>();
		pagers(avatar.getWindow().getDecorView(), rows);
		// The editor must have five pager rows, because the index used next relies on this order.
		assertEquals(5, rows.size());
		rows.get(1).setCurrentItem(3);
		avatar.findViewById(R.id.saveAvatarButton).performClick();

		long id = avatar.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
		String name = new DatabaseHandler(avatar).getUser(id).getName();
		// the app keeps the new avatar once the server took it
		QkTestHost.waitFor(() -> new DatabaseHandler(avatar).getUser(id).getAvatarCode().substring(2, 4).equals("03"));
		String code = QkTestHost.loginReply(avatar, name, "secret1").optJSONObject("user").optString("avatar_code");
		// Characters at index 2 and 3 of the code hold the second row's page as two digits: page 3
		// gives "03", which parses to 3.
		assertEquals(3, Integer.parseInt(code.substring(2, 4)));
		// The local copy must match the server's code in full, not only in that slot.
		assertEquals(code, new DatabaseHandler(avatar).getUser(id).getAvatarCode());
	}
}
