/*
 * Answers a server error with an OK dialog built from popup_title and popup_mess, and gives that
 * dialog a dismiss listener that calls onErrorDialogDismissed.
 */
package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import se.brisatra.quizkampen.dialogs.custom.CustomDialog;

public abstract class QkErrorTriggersDialogCallback extends QkDialogTriggererCallback
{
    protected QkErrorTriggersDialogCallback( @NonNull Context context ) {
        super(context);
    }

    @Override
    protected void onApiError( JSONObject responseBody )
    {
        // optString returns an empty string for a missing key, so a missing message gives empty
        // dialog text rather than null.
        final String popUpTitle = responseBody.optString(JSON_KEY_POPUP_TITLE);
        final String popUpText  = responseBody.optString(JSON_KEY_POPUP_MESS);

        final Runnable dismissListener = new Runnable()
        {
            @Override
            public void run()
            {
                onErrorDialogDismissed();
            }
        };

        // Without an Activity, no dialog is built, so onErrorDialogDismissed is never called.
        if (mActivity != null)
        {
            // Android dialogs must be created on the UI thread, and the finishing check runs there
            // too, just before the dialog is shown.
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mActivity.isFinishing())
                    {
                        new CustomDialog.Builder(mActivity)
                                .withTitle(popUpTitle)
                                .withText(popUpText)
                                .addButton(CustomDialog.Builder.ACTION_POSITIVE, mActivity.getString(android.R.string.ok), null, true, true)
                                .setDismissListener(dismissListener)
                                .build()
                                .show();
                    }
                }
            });
        }
    }
}
