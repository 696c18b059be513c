/*
 * Feeds push messages into the listener service as intents and checks what the service leaves
 * behind. push starts the service with the message and then polls the application's sent
 * broadcasts for a given action, because the message is handled on a background thread. A message
 * with a game id g must post a notification with the message text and the app name as title, open
 * MainActivity when tapped, and put that id on the game refresh list. With notifications switched
 * off, a message without g posts nothing but still flags the games for refresh.
 */
package se.brisatra.quizkampen.notifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QkGcmListenerServiceTest
{
	private static final String REFRESH_GAMES = "se.brisatra.quizkampen.REFRESH_GAMES";
	private static final String REFRESH_GAMETABLE = "se.brisatra.quizkampen.REFRESH_GAMETABLE";

	/** A push message as Play services hands it to the service. */
	private static void push(Intent message, String broadcastAwaited)
	{
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(QkGcmListenerService.class, message).create().startCommand(0, 1);
		// The broadcast is the sign that background handling is done; asserting right after
		// startCommand could find nothing yet.
		QkTestHost.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> broadcastAwaited.equals(i.getAction())));
	}

	@Test
	public void messageAboutGamePostsNotificationAndRefreshesThatGame()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		push(new Intent().putExtra("message_text", "Bob played his round").putExtra("g", "42"), REFRESH_GAMES);

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(QkGcmListenerService.NOTIFICATION_ID);
		assertEquals("Bob played his round", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(QkSettingsHelper.getApplicationName(ctx), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// tapping it opens the app at its start screen
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The g extra "42" is kept as a one-element list, which prints as "[42]".
		assertEquals("[42]", QkSettingsHelper.getGameRefreshList(ctx).toString());
	}

	@Test
	public void withNotificationsOffNothingIsPostedButGameTableRefreshes()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		QkSettingsHelper.setNotification(ctx, false);
		push(new Intent().putExtra("message_text", "New challenge"), REFRESH_GAMETABLE);

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertTrue(QkSettingsHelper.shouldRefreshGames(ctx));
	}
}
