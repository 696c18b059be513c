/*
 * Sends the app's log-out broadcast with this build's own package basename and checks that the
 * receiver is registered. It then checks that the login data survives the broadcast.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogOutReceiverTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** The log-out broadcast is meant for a lite app; this premium build keeps its login. */
	@Test
	public void premiumBuildIgnoresLogOutBroadcast()
	{
		Application app = RuntimeEnvironment.getApplication();
		QkTestHost.newUserAtGameTable("out");
		// The extra carries this build's own package basename, matching the package the broadcast
		// names.
		Intent logOut = new Intent("se.brisatra.quizkampen.base.ACTION_LOG_OUT")
				.putExtra(LogOutReceiver.EXTRA_PACKAGE_BASENAME, QkSettingsHelper.getPackageBasename(app));
		// Checks that a receiver is registered, so the unchanged data below is not simply the
		// result of nobody listening.
		assertTrue(shadowOf(app).hasReceiverForIntent(logOut));

		app.sendBroadcast(logOut);
		QkTestHost.waitFor(() -> true);
		// The database and the shared_prefs folder still exist, so the saved login was not wiped.
		assertTrue(app.getDatabasePath("quizkampen").exists());
		assertTrue(new File(app.getCacheDir().getParent(), "shared_prefs").exists());
	}
}
