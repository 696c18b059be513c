/*
 * Robolectric tests for the TV companion entry points, with a test server started before each. The
 * first test resolves ACTION_SEND intents of a MIME type through the manifest to TvActivity.
 * Without a login, that activity finishes with code 104 and starts MainActivity. With a login and
 * the player's "yes", it returns the server's tt2 token and the user id as extras. The second test
 * checks which links QkTvWebViewActivity keeps in its WebView, and that its JavaScript upload
 * bridge runs off the main thread and survives a photo folder that cannot be made.
 */
package se.brisatra.quizkampen.act.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** What the TV companion app sends: ACTION_SEND of the type, resolved through the manifest's filter. */
	private static TvActivity send(String type)
	{
		// Only the MIME type is set, and the intent filters do the matching. Exactly one match is
		// required, so the test fails if no activity, or more than one, claims the type.
		Intent send = new Intent(Intent.ACTION_SEND).setType(type);
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
		assertEquals(1, found.size());
		send.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return Robolectric.buildActivity(TvActivity.class, send).setup().get();
	}

	private static void opensTheAppPendingLogin(TvActivity tv)
	{
		assertTrue(tv.isFinishing());
		// Finishing with 104 while MainActivity is started is what this test takes as the app
		// opening to log in.
		assertEquals(104, shadowOf(tv).getResultCode());
		assertEquals(MainActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLoggedInPlayerAllowingTheTvGetsTheServersTvTokenElseTheAppOpens()
	{
		opensTheAppPendingLogin(send("application/get_tv"));

		String name = QkTestHost.uniqueName("tv");
		GameTableActivity table = QkTestHost.signUp(name, "secret1");
		TvActivity tv = send("application/get_tv");
		// Lets the consent dialog appear before its "yes" button is clicked.
		QkTestHost.settle();
		QkTestHost.clickText(tv.getString(android.R.string.yes));
		QkTestHost.waitFor(tv::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(tv).getResultCode());
		Intent result = shadowOf(tv).getResultIntent();
		// The token is compared with the one in a fresh login reply for the same user. The null
		// check makes sure the key exists, so two missing values cannot match.
		JSONObject user = QkTestHost.loginReply(table, name, "secret1").optJSONObject("user");
		assertNotNull(user.optString("tt2", null));
		assertEquals(user.optString("tt2"), result.getStringExtra("feoTvToken"));
		assertEquals(user.optLong("user_id"), result.getLongExtra("feoUserId", 0));

		// Even with a player logged in, give_tv is expected to end like a get_tv without login.
		opensTheAppPendingLogin(send("application/give_tv"));
	}

	/** The TV quiz page: its own hosts' links stay in it, others open in the phone's apps; its upload asks camera or album. */
	@Test
	public void tvQuizPageKeepsItsOwnLinksAndAsksCameraOrAlbumForAnUpload() throws Exception
	{
		QkTvWebViewActivity web = Robolectric.buildActivity(QkTvWebViewActivity.class,
				new Intent().putExtra(QkWebActivity.KEY_URL, "https://tvquiz.broadcast-partner.example/")).setup().get();
		WebView wb = webView(web.getWindow().getDecorView());
		web.shouldOverrideUrlLoading(wb, "https://tvquiz.broadcast-partner.example/round2");
		// A link on the page's own host starts no activity, so it stays in the WebView.
		assertNull(shadowOf(web).getNextStartedActivity());
		web.shouldOverrideUrlLoading(wb, "https://tvquiz.broadcast-partner.example.net/");
		// This host only begins like the page's host, and it is opened outside with the URL as
		// data. The match is therefore on the whole host, not a prefix.
		assertEquals("https://tvquiz.broadcast-partner.example.net/", shadowOf(web).getNextStartedActivity().getDataString());
		// Nothing is asserted for a hostless link; the call only must not throw.
		web.shouldOverrideUrlLoading(wb, "mailto:tv@tv-companion.example"); // no host

		QkTvWebViewActivity.WebAppInterface page = (QkTvWebViewActivity.WebAppInterface) shadowOf(wb).getJavascriptInterface("android");
		Throwable[] failed = new Throwable[1];
		Thread bridge = new Thread(page::uploadFile); // the page's calls come on a thread of the WebView's own
		// An exception on another thread would not fail the test by itself. It is therefore caught
		// here and checked after join.
		bridge.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
		bridge.start();
		bridge.join();
		assertNull(failed[0]);
		// Runs the work uploadFile posted to the main thread, which puts up the camera or album
		// choice.
		QkTestHost.settle();
		// no folder can be made for the photo (storage not allowed; here a folder no one may write in): the page stays
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertTrue(pictures.delete());
		// The delete succeeds only on an empty folder, and the link can only be made once the path
		// is gone.
		java.nio.file.Files.createSymbolicLink(pictures.toPath(), new File("/proc").toPath());
		QkTestHost.clickText(web.getString(R.string.camera));
		assertFalse(web.isFinishing());
	}

	private static WebView webView(View v)
	{
		// Searches depth-first and returns the first WebView found, or null if the tree has none.
		if (v instanceof WebView)
			return (WebView) v;
		WebView found = null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = webView(((ViewGroup) v).getChildAt(i));
		return found;
	}
}
