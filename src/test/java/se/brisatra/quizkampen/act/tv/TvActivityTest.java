/*
 * Drives the TV-link activity the way another app would, with an ACTION_SEND intent of a given
 * MIME type that is resolved through the app's manifest and started under Robolectric. With no
 * user logged in, a get_tv request finishes with result code 104 and starts the login screen.
 * After a signup, tapping yes makes get_tv finish with RESULT_OK and an intent carrying the tt2
 * token and user id from the server's login reply. A give_tv request, even after signup, takes the
 * same path as a logged-out request.
 */
package se.brisatra.quizkampen.act.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
		Intent send = new Intent(Intent.ACTION_SEND).setType(type);
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
		// Exactly one activity must accept the type, so a second match in the manifest fails the
		// test here rather than picking a target by chance.
		assertEquals(1, found.size());
		// Pinning the resolved component makes the intent explicit, as a delivered one would be,
		// while its action and type stay for the activity to read.
		send.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return Robolectric.buildActivity(TvActivity.class, send).setup().get();
	}

	/**
	 * The shared outcome when no answer can be given: the activity is finishing, its result code
	 * is 104, and the next activity it started is MainActivity.
	 */
	private static void opensTheAppPendingLogin(TvActivity tv)
	{
		assertTrue(tv.isFinishing());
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
		// Lets the activity's pending work run so the yes button is on screen before the click
		// looks it up.
		QkTestHost.settle();
		QkTestHost.clickText(tv.getString(android.R.string.yes));
		QkTestHost.waitFor(tv::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(tv).getResultCode());
		Intent result = shadowOf(tv).getResultIntent();
		// Logging in again reads this user's current tt2 from the server. The assertNotNull guards
		// against the equality check passing when both values are missing.
		JSONObject user = QkTestHost.loginReply(table, name, "secret1").optJSONObject("user");
		assertNotNull(user.optString("tt2", null));
		assertEquals(user.optString("tt2"), result.getStringExtra("feoTvToken"));
		assertEquals(user.optLong("user_id"), result.getLongExtra("feoUserId", 0));

		opensTheAppPendingLogin(send("application/give_tv"));
	}
}
