/*
 * Collects an optional tagline and then sends the user on to the avatar step. onCreate reads the
 * user id and caps the field length. onClick skips the server when the trimmed tagline is empty.
 * Otherwise it sends the tagline as a settings update, saves the returned user and only then moves
 * on. goToAvatarStep is reached only from the empty case or from onApiSuccess.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.settings.CreateAvatarActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;

/**
 * Step 1 of the enterprise welcome flow: the user writes a tagline. Step 2 is CreateAvatarActivity.
 */
public class WelcomeScreenActivity extends QkBackgroundActivity implements View.OnClickListener {
    /** Set from the enterprise settings (max_tagline_length). */
    public static int TAGLINE_MAX_LENGTH_CHARACTERS = 50;

    private long mUserId;
    private EditText mTaglineEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is read under the literal key "user_id" and is forwarded under
        // DatabaseHandler.KEY_USER_ID when the avatar step is opened.
        mUserId = getIntent().getExtras().getLong("user_id");

        setContentView(R.layout.activity_welcome_screen);

        mTaglineEditText = (EditText) findViewById(R.id.welcomeTaglineEditText);
        // The filter takes the static limit as it stands when onCreate runs, so later changes
        // affect only screens created afterwards. With the default of 50, a pasted 60-character
        // text is cut to its first 50 characters.
        mTaglineEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(TAGLINE_MAX_LENGTH_CHARACTERS)});
        findViewById(R.id.welcomeNextButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimming makes a tagline of only spaces count as empty, so no request is sent for it.
        String tagline = mTaglineEditText.getText().toString().trim();
        if (TextUtils.isEmpty(tagline)) {
            goToAvatarStep();
            return;
        }

        // Only the tagline argument is filled; the five nulls leave the other settings parameters
        // out of this update.
        QkApiWrapper.getInstance(this).updateUserSettings(this, null, null, null, null, null, tagline)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // The server's user record is stored in the local database before
                        // navigating away.
                        QkGaeJsonHelper.saveUserRequest(WelcomeScreenActivity.this, responseBody,
                                new DatabaseHandler(WelcomeScreenActivity.this));
                        goToAvatarStep();
                    }
                });
    }

    private void goToAvatarStep() {
        Intent intent = new Intent(this, CreateAvatarActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, mUserId);
        intent.putExtra(CreateAvatarActivity.KEY_IS_IN_WELCOME_FLOW, true);
        // The avatar step is told it runs inside the welcome flow, and
        // supportFinishAfterTransition removes this screen so back does not return to the tagline.
        forceStart(intent);
        supportFinishAfterTransition();
    }
}
