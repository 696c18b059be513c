/*
 * Shows the standard error dialog but does nothing on its dismissal, leaving subclasses to
 * implement only onApiSuccess.
 */
package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class QkErrorDialogAgnosticErrorTriggersDialogCallback extends QkErrorTriggersDialogCallback
{
    protected QkErrorDialogAgnosticErrorTriggersDialogCallback( @NonNull Context context ) {
        super(context);
    }

    @Override
    protected void onErrorDialogDismissed () {}
}
