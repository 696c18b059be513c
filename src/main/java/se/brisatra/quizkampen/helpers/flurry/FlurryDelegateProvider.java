/*
 * Hands out one lazily built FlurryDelegate, using a volatile field and a second null check under
 * LOCK so that concurrent first callers create only one instance.
 */
package se.brisatra.quizkampen.helpers.flurry;

/**
 * Lazily creates and hands out the shared Flurry delegate.
 */
public final class FlurryDelegateProvider {

	private static volatile AbstractFlurryDelegate mInstance;
	private static final Object LOCK = new Object();

	public static AbstractFlurryDelegate getDelegate() {

		AbstractFlurryDelegate ret = mInstance;

		if (mInstance == null) {
			synchronized (LOCK) {
				if (mInstance == null) {
					ret = new FlurryDelegate();
					mInstance = ret;
				}
			}
		}

		return ret;
	}

}
