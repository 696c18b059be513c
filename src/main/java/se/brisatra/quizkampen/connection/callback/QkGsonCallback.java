/*
 * Turns a successful JSON body into a model of the class given at construction and passes it to
 * the typed onApiSuccess; error dialogs come from the parent class.
 */
package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import se.brisatra.quizkampen.models.GsonModel;

public abstract class QkGsonCallback<T extends GsonModel> extends QkErrorDialogAgnosticErrorTriggersDialogCallback
{
    private final Class<T> mModel;

    protected QkGsonCallback ( @NonNull Activity activity, Class<T> type )
    {
        super( activity );
        mModel = type;
    }

    @Override
    protected void onApiSuccess ( JSONObject responseBody )
    {
        // Turns the body back into text for GsonModel.deserialize.
        onApiSuccess( GsonModel.deserialize(responseBody.toString(), mModel) );
    }

    protected abstract void onApiSuccess ( T model );
}
