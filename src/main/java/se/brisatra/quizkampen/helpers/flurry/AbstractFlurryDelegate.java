package se.brisatra.quizkampen.helpers.flurry;

import android.content.Context;
import android.support.annotation.NonNull;

/**
* Interface and implementation for the Flurry subsystem
*/
public abstract class AbstractFlurryDelegate {

	/**
	 * Package-private, so only classes in this package can extend it; other callers get the shared
	 * instance from FlurryDelegateProvider.getDelegate() instead of constructing one.
	 */
	AbstractFlurryDelegate() {
	}

	/**
	 * Wrapper method for FlurryAgent.logEvent
	 *
	 * @param eventId to use in the flurry
	 * @param params key/value pairs to use in the flurry
	 */
	public abstract void logEvent(@NonNull final String eventId, @NonNull final String[]... params);

	/**
	 * Wrapper method for FlurryAgent.logEvent
	 *
	 * @param eventId to use in the flurry
	 */
	public abstract void logEvent(@NonNull final String eventId);

	/**
	 * Wrapper method for FlurryAgent.onStartSession
	 *
	 * @param context from the calling app
	 * @param flurryKey to use in the flurry
	 */
	public abstract void onStartSession(@NonNull Context context, final @NonNull String flurryKey);

	/**
	 * Wrapper method for FlurryAgent.onEndSession
	 *
	 * @param context from the calling app
	 */
	public abstract void onEndSession(@NonNull Context context);

}
