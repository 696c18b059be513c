// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no registry serves.
// It sends nothing anywhere: it logs the events and sessions it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void logEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end " + context.getClass().getName());
	}
}
