package se.brisatra.quizkampen.lite;

import android.content.Context;

import java.net.HttpCookie;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.connection.cookie.SingleUriContentResolverCookieStore;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginDataProviderTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** What the other app of the pair reads (QkSettingsHelper and the content-resolver cookie store the app uses). */
	@Test
	public void servesLoggedInUserAndSessionCookie()
	{
		GameTableActivity table = QkTestHost.signUp(QkTestHost.uniqueName("lite"), "pw1");
		long userId = table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);

		assertEquals(userId, QkSettingsHelper.getUserIdFromLiteApp(table));
		SingleUriContentResolverCookieStore served = new SingleUriContentResolverCookieStore(table);
		served.initialize();
		List<HttpCookie> cookies = served.getCookies();
		assertEquals(1, cookies.size());
		assertEquals("auth", cookies.get(0).getName());
		assertEquals(QkSettingsHelper.getAuthCookie(table).getValue(), cookies.get(0).getValue());
	}

	@Test
	public void servesNothingBeforeAnyLogin()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(0, QkSettingsHelper.getUserIdFromLiteApp(ctx));
		SingleUriContentResolverCookieStore served = new SingleUriContentResolverCookieStore(ctx);
		served.initialize();
		assertTrue(served.getCookies().isEmpty());
	}
}
