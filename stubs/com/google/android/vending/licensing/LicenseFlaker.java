// Stand-in for the licence check built on Google's licensing library (com.google.android.vending.licensing),
// which no registry serves. The licence server's stand-in always refuses; it holds no licence data, no key, no signature.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseFlaker {

	/** The stored licence response: there is none. */
	public static PreferenceObfuscator po(Context context) {
		return new PreferenceObfuscator();
	}

	/** Checks the licence; the answer (always a refusal) comes on the main thread. */
	public static void check(Context ctx, Runnable onDenied) {
		new Handler(Looper.getMainLooper()).post(onDenied);
	}

	/** Forgets the stored licence response; none is ever stored. */
	public static void clearCache(Context ctx) {
	}
}
