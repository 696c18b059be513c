/*
 * Handles ACTION_SEND intents with two MIME types and reports back through setResult. For
 * "application/get_tv" it asks the user whether to share the current user's id and TV token,
 * creating a TV user on the server when no token exists yet. For "application/give_tv" it reads an
 * id and token from the extras but always opens the app's launcher and returns
 * RESULT_PENDING_LOGIN. Any other intent finishes at once.
 */
package se.brisatra.quizkampen.act.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;

public class TvActivity extends Activity {
    private static String KEY_USER_ID = "feoUserId";
    private static String KEY_TV_TOKEN = "feoTvToken";
    /**
     * Result code returned when the app's launcher was opened instead of a user being returned.
     */
    private static int RESULT_PENDING_LOGIN = 104;
    /**
     * Set only in handleTokenRequest; giveToken relies on it and is reached only from that path.
     */
    private DatabaseHandler dbHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type.equals("application/get_tv")) {
            handleTokenRequest();
        } else if(Intent.ACTION_SEND.equals(action) && type.equals("application/give_tv")) {
            // Defaults to 0 when the extra is absent.
            long uid = intent.getLongExtra(KEY_USER_ID,0);
            String token = intent.getStringExtra(KEY_TV_TOKEN);
            login(uid, token);
        }else{
            finish();
        }
    }

    private void finishAndOpenApp(){
        // Launch intent for this app's own package, so the app's main screen opens before this
        // activity finishes.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(launchIntent);
        setResult(RESULT_PENDING_LOGIN);
        finish();
    }

    /**
     * Returns the user under the same extra keys that give_tv intents are read with, with
     * RESULT_OK.
     */
    private void finish(User u) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(KEY_USER_ID, u.getId());
        returnIntent.putExtra(KEY_TV_TOKEN, u.getTvToken());
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    private void genereateToken(final DatabaseHandler dbHandler) {
        QkApiWrapper.getInstance( this ).createTvUser().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(TvActivity.this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // Stores the returned user locally and uses its new id to load the full user back
                // from the database.
                long uid = QkGaeJsonHelper.saveUserRequest(TvActivity.this, responseBody, dbHandler);
                finish(dbHandler.getUser(uid));
            }
        });
    }

    private void askPermission() {
        CustomDialog dialog = new CustomDialog.Builder(TvActivity.this)
                .withTitle(R.string.itv_allow_tv_login_title)
                .withText(R.string.itv_allow_tv_login_mess)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                giveToken();
                            }
                        }, true, false)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                // Finishes without setting a result, so the caller receives
                                // RESULT_CANCELED.
                                finish();
                            }
                        }, true, false)
                .build();
        dialog.show();
    }

    private void giveToken() {
        QkSettingsHelper settings = dbHandler.getSettings();
        long userId = settings.getCurrentUserID();
        User user = dbHandler.getUser(userId);
        String tvToken = user.getTvToken();
        // A user without a TV token first gets one from the server; otherwise the stored token is
        // returned as is.
        if(tvToken == null) {
            genereateToken(dbHandler);
        }else{
            finish(user);
        }
    }
    private void handleTokenRequest() {
        dbHandler = new DatabaseHandler(this);
        QkSettingsHelper settings = dbHandler.getSettings();
        // No stored settings means there is no current user to share, so the app is opened instead
        // of asking.
        if(settings == null) {
            finishAndOpenApp();
        }else {
            askPermission();
        }
    }

    private void login(long uid, String token) {


        DatabaseHandler dbHandler = new DatabaseHandler(this);
        QkSettingsHelper settings = dbHandler.getSettings();
        // Both branches open the app and return RESULT_PENDING_LOGIN; the received uid and token
        // are not read here.
        if(settings == null) {
            finishAndOpenApp();
        }else {
            finishAndOpenApp();
        }
    }
}
