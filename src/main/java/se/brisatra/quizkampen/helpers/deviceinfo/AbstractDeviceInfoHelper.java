package se.brisatra.quizkampen.helpers.deviceinfo;

import android.os.Build;

/**
 * Device facts sent with every request (headers device-info and android-id).
 */
public abstract class AbstractDeviceInfoHelper {

    /** @return manufacturer and model, printable ASCII only (it goes into an HTTP header) */
    public String getDeviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
        return name.replaceAll("[^\\x20-\\x7E]", "").trim();
    }

    /** @return the device's id for the android-id header, or null */
    public abstract String getId();
}
