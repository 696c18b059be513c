/*
 * Base callback that shows no dialog for server errors, leaving only onApiSuccess to subclasses;
 * it accepts an Activity or any Context.
 */
package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

public abstract class QkErrorAgnosticCallback extends QkCallback
{
    protected QkErrorAgnosticCallback ( @NonNull Activity context )
    {
        super( context );
    }

    protected QkErrorAgnosticCallback ( @NonNull Context context )
    {
        super( context );
    }

    /**
     * Final and empty, so popup_title errors show no dialog here.
     */
    @Override
    protected final void onApiError ( JSONObject responseBody ) {}
}
