/*
 * Public entry point to the popup. newInstance rebinds the shared dialog to an Activity and user,
 * activity results are passed straight through, and showIfShould asks the dialog to show itself
 * half a second later on the main thread.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public class FacebookOnLoginPopupDialogDelegator {

    private final FacebookOnLoginPopupDialog mDelegate;

    private FacebookOnLoginPopupDialogDelegator(@NonNull FacebookOnLoginPopupDialog delegate) {
        mDelegate = delegate;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mDelegate.onActivityResult(requestCode, resultCode, data);
    }

    public static FacebookOnLoginPopupDialogDelegator newInstance(@NonNull Activity act, long userId) {
        return new FacebookOnLoginPopupDialogDelegator(FacebookOnLoginPopupDialog.getInstance(act, userId));
    }

    public void showIfShould(@NonNull final Context applicationContext) {
        Handler h = new Handler(Looper.getMainLooper());
        // The 500 ms delay runs on the main looper; after it, the dialog decides from the product
        // whether to appear.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDelegate.showIfShould(applicationContext);
            }
        }, 500);
    }

}
