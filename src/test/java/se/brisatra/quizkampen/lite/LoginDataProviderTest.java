/*
 * Tests the handover of a login from the lite app to the premium app inside one Robolectric
 * process. installLiteApp builds the lite app as a ContextWrapper whose database files and
 * preferences sit apart from the app's own. It registers a LoginDataProvider at the lite authority
 * that switches DatabaseHandler's stack to the lite database for each query and back afterwards.
 * The tests store a lite login and cookie and expect the premium launcher to reach the game table
 * as that player. They also check that a persisted cookie with a one-second lifetime is gone
 * later, and that the provider serves nothing before any login.
 */
package se.brisatra.quizkampen.lite;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import se.brisatra.quizkampen.QkRemotePlayer;
import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.act.login.MainActivityTest;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.connection.cookie.SingleUriContentResolverCookieStore;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginDataProviderTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** The lite app on the same phone: its own files and preferences, and its provider at its authority. */
	private static Context installLiteApp()
	{
		Context app = RuntimeEnvironment.getApplication();
		Context lite = new ContextWrapper(app)
		{
			@Override
			public File getDatabasePath(String name)
			{
				// Database files go under a private "lite_app" folder, so a database of the same
				// name does not collide with the app's own.
				return new File(app.getDir("lite_app", Context.MODE_PRIVATE), name);
			}

			@Override
			public SharedPreferences getSharedPreferences(String name, int mode)
			{
				// The prefix keeps the lite app's preference files apart from the app's in the
				// same storage.
				return super.getSharedPreferences("lite_app." + name, mode);
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = "se.brisatra.pixduel.us.provider";
		// No real provider may answer at this authority, so the one registered below is the only
		// one queried.
		assertNull("the premium app holds the lite app's address", app.getPackageManager().resolveContentProvider(info.authority, 0));
		// the app keeps one database a process (DatabaseHandler's stack): the lite app's provider, in its own process, reads its own
		LoginDataProvider provider = new LoginDataProvider()
		{
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
			{
				// The stack is switched to the lite database before the real query. The finally
				// block switches it back to the app's even if the query throws, so the rest of the
				// test reads the app's own database.
				new DatabaseHandler(lite).resetStack();
				try
				{
					return super.query(uri, projection, selection, selectionArgs, sortOrder);
				}
				finally
				{
					new DatabaseHandler(app).resetStack();
				}
			}
		};
		// Gives the provider the lite context and the authority. The shadow resolver then routes
		// that authority's URIs to it.
		provider.attachInfo(lite, info);
		ShadowContentResolver.registerProviderInternal(info.authority, provider);
		return lite;
	}

	/** A player logged in to the lite app; the premium app, new on the phone, takes over the login from its launcher. */
	@Test
	public void premiumAppTakesOverTheLiteAppsLogin() throws Exception
	{
		Context lite = installLiteApp();
		QkRemotePlayer player = new QkRemotePlayer("lite");
		JSONObject reply = player.call("users/login", "name", player.name, "pwd", "secret1");
		DatabaseHandler liteDb = new DatabaseHandler(lite);
		// Points the stack at the lite database, so the two saves below write there.
		liteDb.resetStack();
		liteDb.saveSettings(QkGaeJsonHelper.createSettings(lite, reply.optJSONObject("settings"), player.id));
		liteDb.saveCurrentUser(player.id, QkSettingsHelper.getSelectedLanguage(lite), lite);
		// kept as the lite app's HTTP client keeps a cookie the server set
		new CookieManager(new SharedPreferencesCookieStore(lite), CookiePolicy.ACCEPT_ALL).put(URI.create(
				lite.getString(R.string.quiz_server_url)), Collections.singletonMap("Set-Cookie", Collections.singletonList(player.cookie())));

		// The launcher must start from the app's own empty database, so the login can only come
		// through the provider.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).resetStack();
		MainActivity main = MainActivityTest.launch();
		GameTableActivity table = QkTestHost.nextActivity(main, GameTableActivity.class);
		// Reaching the game table with the player's name on screen shows the login was taken over
		// without any credentials being entered.
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(table).contains(player.name));
	}

	/** A cookie kept with a lifetime is dropped once that lifetime has passed, though the app was closed meanwhile. */
	@Test
	public void aKeptCookieExpiresAfterItsLifetimeAcrossARestart() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		new CookieManager(new SharedPreferencesCookieStore(app), CookiePolicy.ACCEPT_ALL).put(URI.create(app.getString(R.string.quiz_server_url)),
				Collections.singletonMap("Set-Cookie", Collections.singletonList("auth=short; Max-Age=1; Path=/")));
		// 1.5 s is half a second past the one-second lifetime. A second store object has only the
		// persisted data to go on, as after a restart.
		Thread.sleep(1500);
		assertTrue(new SharedPreferencesCookieStore(app).getCookies().isEmpty());
	}

	@Test
	public void servesNothingBeforeAnyLogin()
	{
		Context ctx = installLiteApp();
		// 0 as the user id means no lite login is found.
		assertEquals(0, QkSettingsHelper.getUserIdFromLiteApp(ctx));
		SingleUriContentResolverCookieStore served = new SingleUriContentResolverCookieStore(ctx);
		// The store is initialized before it is read, and nothing is expected back from the
		// provider.
		served.initialize();
		assertTrue(served.getCookies().isEmpty());
	}
}
