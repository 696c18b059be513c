/*
 * Requests runtime permissions on API 23 and later and records, in the default shared preferences
 * keyed by permission name, which ones have been requested. checkOrRequestPermissions returns true
 * only when the device is below API 23 or every permission is already granted; false means a
 * request was sent and the answer arrives at the activity with the given requestCode.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class MarshmallowPermissionHelper {
    private MarshmallowPermissionHelper() { throw new IllegalAccessError("No instances"); }

    public static boolean checkOrRequestPermissions( @NonNull Activity activity, int requestCode,
                                                     @NonNull String... permissions ) {
        boolean ret = true;
        @SuppressWarnings("all") int sdk = Build.VERSION.SDK_INT;
        if( sdk >= Build.VERSION_CODES.M ) {
            List<String> missingPermissionList = new ArrayList<>();
            for( @SuppressWarnings("all") String permission : permissions ) {
                if (ContextCompat.checkSelfPermission(activity, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    missingPermissionList.add(permission);
                }
            }
            // Missing permissions are all marked as asked before the single request for them, so
            // hasBeenAskedFor reports true even if the user never answers.
            if( !missingPermissionList.isEmpty() ) {
                String missingPermissionArray[] = new String[missingPermissionList.size()];
                missingPermissionList.toArray(missingPermissionArray);
                for( @SuppressWarnings("all") String permission : missingPermissionList ) {
                    setHasBeenAskedFor(activity, permission);
                }
                ActivityCompat.requestPermissions(activity, missingPermissionArray, requestCode);
                ret = false;
            }
        }
        return ret;
    }

    @SuppressWarnings("all")
    private static void setHasBeenAskedFor(@NonNull Context context, @NonNull String permission) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(permission, true).apply();
    }

    @SuppressWarnings("all")
    public static boolean hasBeenAskedFor(@NonNull Context context, @NonNull String permission) {
        // Defaults to false for a permission that never went through a request here.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(permission, false);
    }
}
