/*
 * Only shows the server's error dialog: onApiSuccess is final and empty, and subclasses built from
 * an Activity supply onErrorDialogDismissed.
 */
package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.support.annotation.NonNull;

import org.json.JSONObject;

public abstract class QkSuccessAgnosticErrorTriggersDialogCallback extends QkErrorTriggersDialogCallback{

    protected QkSuccessAgnosticErrorTriggersDialogCallback( @NonNull Activity activity ) {
        super(activity);
    }

    @Override
    protected final void onApiSuccess( JSONObject responseBody )
    {

    }
}
