/*
 * Adds the onErrorDialogDismissed hook to the base callback for subclasses whose error dialog
 * reports its dismissal.
 */
package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

abstract class QkDialogTriggererCallback extends QkCallback
{
    protected QkDialogTriggererCallback( @NonNull Context context ) {
        super(context);
    }

    protected abstract void onErrorDialogDismissed ();
}
