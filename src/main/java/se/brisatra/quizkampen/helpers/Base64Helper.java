package se.brisatra.quizkampen.helpers;

import android.util.Base64;

/**
 * android.util.Base64, passing null through (FeoCryptHelper hands it null when encryption failed).
 */
public final class Base64Helper {
    private Base64Helper() {
    }

    public static String encodeToString(byte[] input, int flags) {
        return input == null ? null : Base64.encodeToString(input, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return input == null ? null : Base64.decode(input, flags);
    }
}
