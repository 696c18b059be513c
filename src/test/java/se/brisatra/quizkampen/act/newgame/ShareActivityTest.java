/*
 * Checks that the share screen lists a text-sharing app and sends it the invitation. A fake SMS
 * app is installed in Robolectric's package manager, and one of its activities accepts ACTION_SEND
 * with text/plain. A new user then signs up and opens the share screen from the new-game screen.
 * The test waits for that app's label to be listed and taps it. The started intent must be
 * ACTION_SEND aimed at that exact component. Its EXTRA_TEXT must carry the player's name and the
 * website URL followed by "/app". The fake app is registered before sign-up.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** An SMS app on the phone that takes shared text is listed; tapping it sends it the invitation with name and link. */
	@Test
	public void aTextSharingAppIsListedAndTappingItSendsItTheInvitation() throws Exception
	{
		PackageInfo messenger = new PackageInfo();
		messenger.packageName = "com.android.mms";
		messenger.applicationInfo = new ApplicationInfo();
		messenger.applicationInfo.packageName = messenger.packageName;
		// The label is the framework's "untitled" string, so the same text can be read back with
		// share.getString and looked for on screen.
		messenger.applicationInfo.labelRes = android.R.string.untitled; // its resources here hold only the framework's strings
		ComponentName picker = new ComponentName(messenger.packageName, "com.android.mms.ComposeMessage");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
		// The shadow package manager must know the component before an intent filter can be
		// attached to it below.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
		// The filter matches a plain-text share: ACTION_SEND, the DEFAULT category that implicit
		// activity starts require, and MIME type text/plain.
		IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
		text.addCategory(Intent.CATEGORY_DEFAULT);
		text.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, text);

		String name = QkTestHost.uniqueName("sh");
		GameTableActivity table = QkTestHost.signUp(name, "secret1");
		QkTestHost.clickIn(table, "Start new game");
		NewGameActivity newGame = QkTestHost.nextActivity(table, NewGameActivity.class);
		QkTestHost.clickIn(newGame, newGame.getString(R.string.share_invite_friends));
		ShareActivity share = QkTestHost.nextActivity(newGame, ShareActivity.class);
		String label = share.getString(android.R.string.untitled);
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(share).contains(label));

		QkTestHost.clickIn(share, label);
		// The intent that the tap launched is checked for its action, its target component and the
		// shared text.
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(picker, sent.getComponent());
		String shared = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is given as the assertion message, so a failure shows what was actually
		// sent.
		assertTrue(shared, shared.contains(name) && shared.contains(share.getString(R.string.url_website) + "/app"));
	}
}
