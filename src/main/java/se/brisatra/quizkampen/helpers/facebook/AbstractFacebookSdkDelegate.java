package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.FacebookSdk;

/**
 * Interface for the Facebook SDK subsystem.
 */
public abstract class AbstractFacebookSdkDelegate {

    AbstractFacebookSdkDelegate() {
    }

    /**
     * Wrapper method for FacebookSdk.sdkInitialize
     */
    public abstract void sdkInitialize(@NonNull Context ctx, FacebookSdk.InitializeCallback callback);
}
