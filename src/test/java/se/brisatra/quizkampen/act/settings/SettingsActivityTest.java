/*
 * Makes one pass over a new user's settings. It picks the fourth colour and checks the stored
 * background index. It opens help, credits and terms, checking each screen's text view is shown.
 * It flips sound effects and checks the stored value is inverted. On the notification screen, it
 * flips vibration, then switches notifications off and checks vibration can no longer be changed.
 * Every setting is read back through QkSettingsHelper, not from the views.
 */
package se.brisatra.quizkampen.act.settings;

import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	@Test
	public void colourNotificationsSoundAndTheTextScreens()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("se");
		QkTestHost.click(table, table.getString(R.string.settings_desc));
		SettingsActivity settings = QkTestHost.nextActivity(table, SettingsActivity.class);

		QkTestHost.click(settings, settings.getString(R.string.menu_colors));
		ColorPaletteActivity colours = QkTestHost.nextActivity(settings, ColorPaletteActivity.class);
		((ViewGroup) colours.findViewById(R.id.colorList)).getChildAt(3).performClick();
		assertEquals(3, QkSettingsHelper.getBackgroundInt(settings));

		QkTestHost.click(settings, settings.getString(R.string.menu_help));
		assertTrue(QkTestHost.nextActivity(settings, HelpActivity.class).findViewById(R.id.helpText).isShown());
		QkTestHost.click(settings, settings.getString(R.string.settings_info_credits));
		assertTrue(QkTestHost.nextActivity(settings, CreditsActivity.class).findViewById(R.id.creditsText).isShown());
		QkTestHost.click(settings, "Terms & conditions");
		assertTrue(QkTestHost.nextActivity(settings, EulaActivity.class).findViewById(R.id.eulaText).isShown());

		QkTestHost.click(settings, settings.getString(R.string.menu_settings));
		UserSettingsActivity user = QkTestHost.nextActivity(settings, UserSettingsActivity.class);
		// The starting sound value is read first, so the check holds whatever the default is; the
		// tap must invert it.
		boolean sound = QkSettingsHelper.isUsingSound(user);
		QkTestHost.click(user, user.getString(R.string.menu_sound_fx));
		assertEquals(!sound, QkSettingsHelper.isUsingSound(user));

		QkTestHost.click(user, user.getString(R.string.menu_notifications));
		NotificationSettingsActivity notes = QkTestHost.nextActivity(user, NotificationSettingsActivity.class);
		CheckBox on = notes.findViewById(R.id.notificationCheckBox);
		CheckBox vibrate = notes.findViewById(R.id.notificationVibrateCheckBox);
		// Vibration is read before its click for the same reason: the click must invert whatever
		// it was.
		boolean vibrating = QkSettingsHelper.isUsingNotificationVibrate(notes);
		vibrate.performClick();
		assertEquals(!vibrating, QkSettingsHelper.isUsingNotificationVibrate(notes));
		// Notifications must start on, and turning them off must store false and disable the
		// vibrate box.
		assertTrue(on.isChecked());
		on.performClick();
		assertFalse(QkSettingsHelper.isUsingNotification(notes));
		assertFalse(vibrate.isEnabled());
	}
}
