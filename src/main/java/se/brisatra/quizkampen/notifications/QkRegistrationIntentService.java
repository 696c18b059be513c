package se.brisatra.quizkampen.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import se.brisatra.quizkampen.connection.client.QkAbstractApiClient;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Gets the push token for the current user and hands it to the game server
 * (users/add_device_token_android) unless the server already has it.
 */
public class QkRegistrationIntentService extends IntentService {
    private static final String TAG = QkRegistrationIntentService.class.getName();

    public QkRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long userId = QkSettingsHelper.getCurrentUserId(this);
        if (userId == 0) {
            return;
        }
        // The API client sets the sender id.
        QkAbstractApiClient.cookieInit(this);
        try {
            String token = InstanceID.getInstance(this).getToken(QkAbstractApiClient.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            QkSettingsHelper.setRegId(this, userId, token);
            QkSettingsHelper.handleRegId(this, userId);
        } catch (IOException e) {
            Log.e(TAG, "Failed to get a push token", e);
        }
    }
}
