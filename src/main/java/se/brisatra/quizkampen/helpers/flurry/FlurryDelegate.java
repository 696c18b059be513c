/*
 * Passes analytics events and session start and end calls straight to FlurryAgent. The variadic
 * key/value string arrays are turned into the map form that FlurryAgent accepts.
 */
package se.brisatra.quizkampen.helpers.flurry;

import android.content.Context;
import android.support.annotation.NonNull;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
* Interface and implementation for the Flurry subsystem
*/
final class FlurryDelegate extends AbstractFlurryDelegate {

	FlurryDelegate() {
	}

	@Override
	public void logEvent(@NonNull final String eventId) {
		FlurryAgent.logEvent(eventId);
	}

	@Override
	public void logEvent(@NonNull final String eventId, @NonNull final String[]... params) {
		// With no pairs it uses the plain event call instead of sending an empty map.
		if (params.length == 0) {
			FlurryAgent.logEvent(eventId);
		} else {
			Map<String, String> parameterMap = new HashMap<String, String>();

			// Each pair reads only indexes 0 and 1, so an array shorter than two throws
			// ArrayIndexOutOfBoundsException. A repeated key keeps the last value:
			// {"a","1"},{"a","2"} logs a=2.
			for (String[] param : params) {
				parameterMap.put(param[0], param[1]);
			}

			FlurryAgent.logEvent(eventId, parameterMap);
		}
	}

	@Override
	public void onStartSession(@NonNull final Context context, @NonNull final String flurryKey) {
		FlurryAgent.onStartSession(context, flurryKey);
	}

	@Override
	public void onEndSession(@NonNull final Context context) {
		FlurryAgent.onEndSession(context);
	}
}
