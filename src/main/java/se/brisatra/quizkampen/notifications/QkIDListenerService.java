/*
 * When the instance ID token is refreshed, starts QkRegistrationIntentService; no other work is
 * done here.
 */
package se.brisatra.quizkampen.notifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class QkIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, QkRegistrationIntentService.class);
        startService(intent);
    }
}
