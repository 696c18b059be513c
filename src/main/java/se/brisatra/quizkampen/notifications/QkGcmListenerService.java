/*
 * Handles incoming push messages. When notifications are enabled in settings, it shows a
 * notification with the message text and may also vibrate and play a sound. Then, whatever that
 * setting is, it reads a game id from the "g" key. It flags either a full game-list refresh (id 0
 * or missing) or a refresh of one game (positive id), and broadcasts a matching intent. Every
 * notification uses the same NOTIFICATION_ID, so a new message replaces the previous one and
 * clearNotifications removes it.
 */
package se.brisatra.quizkampen.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;

public class QkGcmListenerService extends GcmListenerService {


    /**
     * Shared id for every notification posted here; notify and cancel both use it, so only one
     * such notification exists at a time.
     */
    public static final int NOTIFICATION_ID = 0;
    private static final String TAG = QkGcmListenerService.class.getName();

    private void generateNotification(Context context, String message) {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String title = QkSettingsHelper.getApplicationName(context);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Bitmap notificationIcon = FeoGraphicsHelper.decodeResource(context, R.drawable.icon);
        builder.setLargeIcon(notificationIcon);
        // Devices on API 21 and later get a different small icon resource.
        int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.drawable.notification_icon_new : R.drawable.notification_icon;
        builder.setSmallIcon(icon);
        builder.setWhen(when);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(message);
        if (QkSettingsHelper.isUsingNotificationSound(context)) {
            // The sound URI points at the raw resource inside this app's own package.
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.drip));
        }
        Notification notification = builder.build();
        // Auto-cancel dismisses the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Static so that other code can clear the notification with any Context.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onMessageReceived(String s, Bundle bundle) {
        if (QkSettingsHelper.isUsingNotification(this)) {
            String messageText = bundle.getString("message_text");
            generateNotification(this, messageText);
            if (QkSettingsHelper.isUsingNotificationVibrate(this)) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Vibrates for 250 ms only in normal or vibrate ringer mode, so silent mode
                // suppresses it.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ||
                        audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
                    vibrator.vibrate(250);
            }

            // When the sound setting is on, this sound plays in addition to the sound set on the
            // notification itself.
            if (QkSettingsHelper.isUsingNotificationSound(this)) {
                SoundHandler.getInstance(this).playSound(this, 5);
            }
        }
        // A missing "g" value is treated as "0", meaning a full refresh; a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        String gidStr = bundle.getString("g");
        if (gidStr == null) {
            gidStr = "0";
        }
        long gameId = Long.valueOf(gidStr);
        // An id of 0 refreshes the whole game table, and a positive id queues that one game for
        // refresh; a negative id does neither.
        if (gameId == 0) {
            QkSettingsHelper.setShouldRefreshGames(this);
            Intent intent = new Intent("se.brisatra.quizkampen.REFRESH_GAMETABLE");
            sendBroadcast(intent);
        } else if (gameId > 0) {
            QkSettingsHelper.appendGameRefreshID(this, gameId);
            Intent intent = new Intent("se.brisatra.quizkampen.REFRESH_GAMES");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onDeletedMessages() {
        // Only logs the event; no refresh or notification follows.
        Log.i(TAG, "Received deleted messages notification");


    }
}
