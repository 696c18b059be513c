/*
 * Base Retrofit callback for the JSON API that turns each response or network failure into dialogs
 * plus hooks for subclasses. onResponse checks for a missing response or body, may rerun the
 * license check, shows at most one server-driven popup, then passes the body to onApiSuccess
 * unless the server set skip. onFailure logs the problem and shows a connection error instead.
 * Both paths end in onFinish, which closes the shared progress dialog, so an override of onFinish
 * that skips super leaves that dialog open.
 */
package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.connectivity.Logger;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;

@SuppressWarnings ("ConstantConditions")
public abstract class QkCallback implements Callback<JSONObject>
{
    // The context given to the constructor, used for resources, the database lookup, dialogs and
    // logging.
    protected final Context mContext;
    // The same object as mContext when that is an Activity, otherwise null; the link, action and
    // error dialogs are shown only when it is set.
    final         Activity  mActivity;

    // Name of the current user, read once at construction; it stays null when the settings lookup
    // returns null.
    private String        mUsername;
    private final Resources mResources;

    QkCallback ( @NonNull Context context )
    {
        if ( context instanceof Activity )
        {
            mActivity = ( Activity ) context;
            mContext = mActivity != null ? mActivity : null;
        }
        else
        {
            mContext = context;
            mActivity = null;
        }

        // Reads the current user's name from the local database each time a callback is
        // constructed, on the constructing thread.
        DatabaseHandler dbHandler = new DatabaseHandler(mContext);
        QkSettingsHelper settingsHelper = dbHandler.getSettings();
        if (settingsHelper != null) {
            mUsername = dbHandler.getUser(settingsHelper.getCurrentUserID()).getName();
        }

        mResources = mContext.getResources();
    }

    protected String getString( @StringRes int resId )
    {
        return mResources.getString(resId);
    }

    // Keys the server may put in any response body to drive popups, the license check and whether
    // onApiSuccess runs; the title and message keys are public so subclasses can read them.
    private static final String JSON_KEY_GOOGLE_PLAY_VERIFICATION = "google_play_verification";
    public static final  String JSON_KEY_POPUP_TITLE              = "popup_title";
    public static final  String JSON_KEY_POPUP_MESS               = "popup_mess";
    private static final String JSON_KEY_LINK                     = "link";
    private static final String JSON_KEY_POPUP_ACTION             = "popup_action";
    private static final String JSON_KEY_SKIP                     = "skip";
    private static final String JSON_KEY_LINK_TITLE               = "link_title";

    @Override
    public void onResponse ( Response<JSONObject> response, Retrofit retrofit1 )
    {
        // A null response and a null body get the same generic error dialog, shown only while the
        // Activity is not finishing; neither onApiSuccess nor onApiError is called in those cases.
        if ( response == null )
        {
            if (mContext instanceof Activity && !((Activity)mContext).isFinishing())
            {
                QkHelper.showErrorCustomOkDialog(mContext, getString(R.string.error_oops_mess));
            }
        }
        else
        {
            JSONObject jsonObject = response.body();
            if ( jsonObject == null )
            {
                if ( mContext instanceof Activity && ! ( ( Activity ) mContext ).isFinishing() )
                                                    QkHelper.showErrorCustomOkDialog(mContext, getString(R.string.error_oops_mess));
            }
            else
            {
                // optBoolean yields false when the key is missing, so the license check runs only
                // when the server sends true.
                boolean googlePlayVerification = jsonObject.optBoolean(JSON_KEY_GOOGLE_PLAY_VERIFICATION);
                if (googlePlayVerification)
                    softVerificationCheck();

                String popUpTitle  = QkJson.getString(jsonObject, JSON_KEY_POPUP_TITLE);
                String link        = QkJson.getString(jsonObject, JSON_KEY_LINK);
                String popUpAction = QkJson.getString(jsonObject, JSON_KEY_POPUP_ACTION);

                // Only one popup is chosen, by precedence: link, then popup_action, then
                // popup_title; for example, a body with both link and popup_title shows the link
                // dialog and never calls onApiError.
                if ( link != null )
                    showLinkDialog(jsonObject);
                else if ( popUpAction != null )
                    showActionDialog(jsonObject);
                else if ( popUpTitle != null )
                    onApiError(jsonObject);

                // onApiSuccess still runs after a popup unless skip is true, so a body
                // {"popup_title":"X","skip":true} gets only onApiError.
                boolean skip = jsonObject.optBoolean(JSON_KEY_SKIP);
                if ( ! skip )
                    onApiSuccess(jsonObject);
            }
        }

        onFinish();
    }

    @Override
    public void onFailure ( Throwable t )
    {
        // Sends a connection_problem event with a report built from the Throwable before the error
        // dialog appears.
        FacebookLoggerDelegateProvider.newLogger(mContext).logEvent("connection_problem", Logger.getBundledReport(mContext, t));
        onNetworkError();
        onFinish();
    }

    protected abstract void onApiSuccess ( JSONObject responseBody ) ;

    protected abstract void onApiError ( JSONObject responseBody ) ;

    private void registerTimeoutInFlurry()
    {
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.ENGLISH);
        FlurryDelegateProvider.getDelegate().logEvent("TIMEOUT",
                                                      new String[]{"user", TextUtils.isEmpty(mUsername) ? "null" : mUsername},
                                                      new String[]{"UTC", sdf.format(new Date())},
                                                      new String[]{"API", String.valueOf(Build.VERSION.SDK_INT)},
                                                      new String[]{"DEVICE", Build.MODEL});
    }

    // Only a QkActivity context can act on the server's request; clearLicenseCache runs before
    // doLicenseCheck, and any other context ignores it.
    private void softVerificationCheck()
    {
        if ( mContext instanceof QkActivity )
        {
            QkActivity qkActivity = ( QkActivity ) mContext;
            qkActivity.clearLicenseCache();
            qkActivity.doLicenseCheck();
        }
    }

    // Reads the same popup keys as onResponse plus link_title; with no Activity the body is still
    // read, but nothing is shown.
    private void showLinkDialog(JSONObject obj)
    {
        String link            = QkJson.getString(obj, JSON_KEY_LINK);
        String linkTitle       = QkJson.getString(obj, JSON_KEY_LINK_TITLE);
        String popUpTitle      = QkJson.getString(obj, JSON_KEY_POPUP_TITLE);
        String popUpMess       = QkJson.getString(obj, JSON_KEY_POPUP_MESS);

        if ( mActivity != null )
            QkHelper.showUrlLinkCustomDialog(mActivity, popUpTitle, popUpMess, linkTitle, link);
    }

    // Passes the popup_action string unchanged to QkHelper.showActionDialog; like the link dialog,
    // it needs an Activity.
    private void showActionDialog(JSONObject obj)
    {
        String action       = QkJson.getString(obj, JSON_KEY_POPUP_ACTION);
        String popUpTitle   = QkJson.getString(obj, JSON_KEY_POPUP_TITLE);
        String popUpMess    = QkJson.getString(obj, JSON_KEY_POPUP_MESS);

        if (mActivity != null)
            QkHelper.showActionDialog(mActivity, popUpTitle, popUpMess, action);
    }

    private void onNetworkError ()
    {
        if ( mContext instanceof Activity && ! ( ( Activity ) mContext ).isFinishing() )
            QkHelper.showConnectionErrorCustomDialog(mContext);
    }

    protected void onFinish()
    {
        // Passes null instead of a context and skips the cancel when getInstance returns null.
        QkApiWrapper instanceToCancelDialog = QkApiWrapper.getInstance( null );
        if ( instanceToCancelDialog != null )
            instanceToCancelDialog.cancelProgressDialog();
    }
}
