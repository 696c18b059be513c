// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability, which no registry serves.
// It answers that the services are available, so that push registration runs through the app's own code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return sInstance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	/** Like the real one for an error the user cannot resolve: no dialog. */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return null;
	}
}
