// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService, which no registry serves.
// Each intent started on it is a push message: its extras go to onMessageReceived(from, extras) on a background
// thread; an intent with message_type "deleted_messages" goes to onDeletedMessages() instead.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
						onDeletedMessages();
					} else {
						Bundle extras = intent.getExtras();
						onMessageReceived(intent.getStringExtra("from"), extras != null ? extras : new Bundle());
					}
				} finally {
					stopSelf(startId);
				}
			}
		}, "GcmListenerService").start();
		return START_NOT_STICKY;
	}

	public void onMessageReceived(String from, Bundle data) {
	}

	public void onDeletedMessages() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
