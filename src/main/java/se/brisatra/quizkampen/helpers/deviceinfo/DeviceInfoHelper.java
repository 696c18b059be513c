/*
 * Lazily created, synchronized singleton that reads ANDROID_ID once, from the context passed on
 * the first call. Later contexts are ignored, and getId returns that stored value, which may be
 * null.
 */
package se.brisatra.quizkampen.helpers.deviceinfo;

import android.content.Context;
import android.provider.Settings;

public final class DeviceInfoHelper extends AbstractDeviceInfoHelper {
    private static DeviceInfoHelper sInstance;

    private final String mId;

    private DeviceInfoHelper(Context context) {
        mId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static synchronized AbstractDeviceInfoHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceInfoHelper(context);
        }
        return sInstance;
    }

    @Override
    public String getId() {
        return mId;
    }
}
