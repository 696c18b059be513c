/*
 * Opens a new user's settings form and submits it through fill, with two tests. The first saves a
 * new name, e-mail and password and waits for the saved message. It checks the local name, then
 * logs in with the new name and password to read the e-mail back from the server. The second sends
 * two different passwords and expects the mismatch message, then dismisses it. It then sends a
 * 28-character name and expects the server's length error. The local name must be unchanged and
 * the saved message must not appear.
 */
package se.brisatra.quizkampen.act.settings;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	private static UserSettingsActivity open()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("us");
		QkTestHost.click(table, table.getString(R.string.settings_desc));
		SettingsActivity settings = QkTestHost.nextActivity(table, SettingsActivity.class);
		QkTestHost.click(settings, settings.getString(R.string.menu_settings));
		return QkTestHost.nextActivity(settings, UserSettingsActivity.class);
	}

	/**
	 * Fills all four fields, including the repeated password, then taps save; tests pass empty
	 * strings for the fields they leave out.
	 */
	private static void fill(UserSettingsActivity a, String name, String email, String pwd, String again)
	{
		((EditText) a.findViewById(R.id.usernameEditText)).setText(name);
		((EditText) a.findViewById(R.id.emailEditText)).setText(email);
		((EditText) a.findViewById(R.id.passwordEditText)).setText(pwd);
		((EditText) a.findViewById(R.id.passswordAgainEditText)).setText(again);
		a.findViewById(R.id.saveSettings).performClick();
	}

	@Test
	public void newNameEmailAndPasswordAreSavedOnTheServer() throws Exception
	{
		UserSettingsActivity a = open();
		// With the prefix, a nanoTime remainder below 1000000 gives a name of at most 8
		// characters, inside the 1 to 20 range the server enforces.
		String name = "nu" + System.nanoTime() % 1000000;
		fill(a, name, name + "@example.org", "newpwd2", "newpwd2");
		String saved = a.getString(R.string.settings_new_values_saved);
		QkTestHost.waitFor(() -> QkTestHost.allTexts().contains(saved));
		assertEquals(name, new DatabaseHandler(a).getUser(a.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0)).getName());

		assertEquals(name + "@example.org", QkTestHost.loginReply(a, name, "newpwd2").getJSONObject("user").getString("email"));
	}

	@Test
	public void mismatchedPasswordsAreRefusedAndAnOverlongNameShowsTheServersError()
	{
		UserSettingsActivity a = open();
		String old = ((EditText) a.findViewById(R.id.usernameEditText)).getText().toString();
		fill(a, old, "", "abc123", "abc124");
		QkTestHost.waitFor(() -> QkTestHost.allTexts().contains(a.getString(R.string.settings_pwd_mismatch)));

		// The mismatch dialog is closed with its OK before the second submission.
		QkTestHost.click(a, a.getString(android.R.string.ok));
		// "aNameMuchTooLongForTheServer" has 28 characters, over the 1 to 20 range that the
		// server's message states.
		fill(a, "aNameMuchTooLongForTheServer", "", "", "");
		QkTestHost.waitFor(() -> QkTestHost.allTexts().contains("Choose a name of 1 to 20 characters."));
		assertEquals(old, new DatabaseHandler(a).getUser(a.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0)).getName());
		assertFalse(QkTestHost.allTexts().contains(a.getString(R.string.settings_new_values_saved)));
	}
}
