// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID, which no registry serves.
// The token is its own: the sender id joined to a random id kept per app install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFS = "com.google.android.gms.iid";
	private static final String KEY_ID = "id";

	private final SharedPreferences mPrefs;

	private InstanceID(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		String id;
		synchronized (InstanceID.class) {
			id = mPrefs.getString(KEY_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				mPrefs.edit().putString(KEY_ID, id).commit();
			}
		}
		return id + ":" + authorizedEntity;
	}
}
