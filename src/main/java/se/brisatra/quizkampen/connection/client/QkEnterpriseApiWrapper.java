/*
 * Enterprise wrapper around the service of QkEnterpriseApiClient. Its lazily created singleton is
 * rebuilt whenever QkApiWrapper.isInitialized reports it unusable. Each getInstance call given an
 * Activity makes that Activity the dialog owner. The request methods show the progress dialog and
 * return a Retrofit Call that runs only when the caller executes or enqueues it.
 */
package se.brisatra.quizkampen.connection.client;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import retrofit.Call;

final class QkEnterpriseApiWrapper extends QkApiWrapper {
    private static volatile QkEnterpriseApiWrapper instance;
    private static final Object LOCK = new Object();

    /**
     * Building the wrapper forces the enterprise client singleton into existence, so its
     * interceptor signs every call on this service.
     */
    public QkEnterpriseApiWrapper(@NonNull Context context) {
        super(QkEnterpriseApiClient.getInstance(context).getService(context));
    }

    private static QkEnterpriseApiWrapper getMyInstance(Context preferActivity) {
        QkEnterpriseApiWrapper r = instance;

        if (!QkApiWrapper.isInitialized(r)) {
            synchronized (LOCK) {
                r = instance;

                // Checked again under the lock so that threads that all saw an unusable instance
                // build only one replacement.
                if (!QkApiWrapper.isInitialized(r)) {
                    instance = new QkEnterpriseApiWrapper(preferActivity);
                    r = instance;
                }
            }
        }

        return r;
    }

    public static QkEnterpriseApiWrapper getInstance(Context preferActivity) {
        QkEnterpriseApiWrapper r = getMyInstance(preferActivity);

        // A non-Activity context still returns the wrapper but leaves the dialog owner as it was.
        if (preferActivity instanceof Activity) {
            r.setActivityForDialog((Activity) preferActivity);
        }

        return r;
    }

    @Override
    public Call<JSONObject> getEnterpriseSettings() {
        showProgressDialog();
        return mService.getEnterpriseSettings();
    }

    @Override
    public Call<JSONObject> startNewBotGame() {
        showProgressDialog();
        return mService.startNewBotGame();
    }

    @Override
    public Call<JSONObject> findSuggestedOpponents() {
        showProgressDialog();
        return mService.findSuggestedOpponents();
    }

    @Override
    public Call<JSONObject> requestLoginPin(@NonNull String email) {
        // Must be set before the call runs: the interceptor folds it into the signature of the
        // next request it handles and then resets it.
        QkEnterpriseApiClient.AUTH_BASE = generateBaseAuthString(email);
        showProgressDialog();
        return mService.requestLoginPin(email);
    }
}
