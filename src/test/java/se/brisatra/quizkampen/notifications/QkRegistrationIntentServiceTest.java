/*
 * Follows push registration from the game table to the server. The table must start the
 * registration service, and the uploaded flag for the user must still be false. The test then
 * handles that service's intent by hand and polls until the flag turns true.
 */
package se.brisatra.quizkampen.notifications;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QkRegistrationIntentServiceTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	@Test
	public void gameTableRegistersThePushTokenWithServer()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("push");
		// The table's launch intent carries the user id, which is the id the uploaded flag is
		// checked for.
		long userId = table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
		Intent started = shadowOf(table).getNextStartedService();
		assertEquals(QkRegistrationIntentService.class.getName(), started.getComponent().getClassName());
		assertFalse(QkSettingsHelper.isRegIdUploaded(table, userId));

		QkRegistrationIntentService service = Robolectric.buildIntentService(QkRegistrationIntentService.class, started).create().get();
		// onHandleIntent is called directly because building and creating the service does not run
		// its intent.
		service.onHandleIntent(started);
		// set only when users/add_device_token_android answered without error
		QkTestHost.waitFor(() -> QkSettingsHelper.isRegIdUploaded(table, userId));
	}
}
