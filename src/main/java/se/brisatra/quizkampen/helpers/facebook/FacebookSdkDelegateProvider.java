/*
 * Hands out one shared FacebookSdkDelegate, created lazily the first time getDelegate is called.
 */
package se.brisatra.quizkampen.helpers.facebook;

public class FacebookSdkDelegateProvider {

    private static volatile AbstractFacebookSdkDelegate mInstance;
    private static final Object LOCK = new Object();

    public static AbstractFacebookSdkDelegate getDelegate() {
        AbstractFacebookSdkDelegate res = mInstance;
        if (mInstance == null) {
            synchronized (LOCK) {
                // The second check inside LOCK stops a thread that waited on the lock from
                // creating a second delegate; volatile makes the stored reference visible to other
                // threads.
                if (mInstance == null)
                    res = mInstance = new FacebookSdkDelegate();
            }
        }

        return res;
    }
}
