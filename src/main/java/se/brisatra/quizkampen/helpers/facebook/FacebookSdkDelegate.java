/*
 * Initializes the Facebook SDK with debug mode turned off, passing the caller's callback on.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.FacebookSdk;

final class FacebookSdkDelegate extends AbstractFacebookSdkDelegate {

    @Override
    public void sdkInitialize(@NonNull Context ctx, FacebookSdk.InitializeCallback callback) {
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.sdkInitialize(ctx, callback);
    }

}
