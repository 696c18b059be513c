/*
 * Builds a Bundle for an analytics event from a failure and the current network state; it is
 * static only, hence the private constructor.
 */
package se.brisatra.quizkampen.helpers.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * Describes a failed connection (the error and the device's connectivity) for an analytics event.
 */
public final class Logger {
    private Logger() {
    }

    public static Bundle getBundledReport(Context context, Throwable t) {
        Bundle bundle = new Bundle();
        // With no Throwable only the network keys are set; a null message is stored as null.
        if (t != null) {
            bundle.putString("exception", t.getClass().getName());
            bundle.putString("message", t.getMessage());
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // connected is false when there is no ConnectivityManager or no active network, and the
        // network type keys are then left out.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        bundle.putBoolean("connected", info != null && info.isConnected());
        if (info != null) {
            bundle.putString("network_type", info.getTypeName());
            bundle.putString("network_subtype", info.getSubtypeName());
        }
        return bundle;
    }
}
