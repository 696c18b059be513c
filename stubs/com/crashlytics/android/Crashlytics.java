// Stand-in for Crashlytics' crash reporting (com.crashlytics.android.Crashlytics), which no registry serves.
// It sends nothing anywhere: it logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "logException", throwable);
	}
}
