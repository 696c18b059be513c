/*
 * Singleton client for the enterprise product that reuses the shared request pipeline and only
 * chooses the server. It reads the staging URL resource when ProductHelper reports staging, marks
 * hosts containing :8080 or appspot as development servers, and makes sure the URL ends in a
 * slash.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.ProductHelper;

public final class QkEnterpriseApiClient extends QkAbstractApiClient {
    private static volatile QkEnterpriseApiClient mInstance;
    private static final Object LOCK = new Object();

    @Contract("!null -> !null")
    public static QkEnterpriseApiClient getInstance(@Nullable Context context) {
        QkEnterpriseApiClient r = mInstance;
        if (r == null) {
            synchronized (LOCK) {
                r = mInstance;
                if (r == null) {
                    if (context == null) { return null; }
                    r = new QkEnterpriseApiClient(context);
                    mInstance = r;
                }
            }
        } return r;
    }

    private QkEnterpriseApiClient(@NonNull Context context) {
        super(context);
    }

    @Override
    public String generateBaseUrl(@NonNull Context context) {
        boolean isStaging = ProductHelper.isStaging(context);
        int quizServerId = R.string.quiz_server_url;
        if (isStaging) { quizServerId = R.string.quiz_server_staging; }
        String stringValue = context.getString(quizServerId);

        if (stringValue.contains(":8080") || stringValue.contains("appspot")) {
            setIsDevelopmentServer(true);
        }

        if (!stringValue.endsWith("/")) {
            stringValue += "/";
        }

        return stringValue;
    }

    @Override
    @Contract("null -> null")
    IQkApiService getService(@Nullable Context context) {
        if (context == null) {
            return null;
        }

        return getInstance(context).getService();
    }
}
