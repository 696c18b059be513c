/*
 * Handles sign-up with a username, an optional email and a password. The create button stays
 * disabled until both the username and password fields hold text. A click either goes through the
 * language picker first, with sending resumed in onActivityResult on RESULT_OK, or sends straight
 * away. sendUser enqueues createUser. A response with logged_in true has its user saved through
 * the DatabaseHandler, and login then opens GameTableActivity with the new user id.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.views.AutoFitButton;

public class CreateUserActivity extends QkActivity implements View.OnClickListener, TextWatcher {
    private QkSettingsHelper qkSettingsHelper;
    private DatabaseHandler dbHandler;
    private AbstractFacebookLoggerDelegate logger;
    /**
     * Fields that must all hold text before the create button is enabled; email is watched for
     * changes but is never added here, so it cannot block the button.
     */
    private ArrayList<EditText> noneEmptyTextFields;
    AutoFitButton imageButton;
    EditText usernameEditText;
    EditText emailEditText;
    EditText pwdEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QkBackgroundActivity.setBackgroundWithPattern(this);

        setContentView(R.layout.new_account);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.createUserContainer);
        hideKeyboardOnClick(rl);

        logger = FacebookLoggerDelegateProvider.newLogger(this);

        imageButton = (AutoFitButton) findViewById(R.id.createAccountImageButton);
        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        pwdEditText = (EditText) findViewById(R.id.passwordEditText);

        String email = getResources().getString(R.string.general_email);
        String optional = getResources().getString(R.string.general_optional);
        String emailHint = String.format("%s (%s)", email, optional);

        TextView emailHeaderEditText = (TextView) findViewById(R.id.emailText);
        emailHeaderEditText.setText(emailHint);

        dbHandler = new DatabaseHandler(this);
        qkSettingsHelper = dbHandler.getSettings();

        imageButton.setOnClickListener(this);
        // Starts disabled because every field is empty on creation; afterTextChanged re-enables it
        // once the required fields are filled.
        imageButton.setEnabled(false);

        usernameEditText.addTextChangedListener(this);
        pwdEditText.addTextChangedListener(this);
        noneEmptyTextFields = new ArrayList<EditText>();
        noneEmptyTextFields.add(usernameEditText);
        emailEditText.addTextChangedListener(this);
        noneEmptyTextFields.add(pwdEditText);
    }

    /**
     * Passes the saved user id to the game table, returns result code 1 to whoever started this
     * screen and finishes so Back does not lead here again.
     */
    private void login(long userId) {
        Intent loginIntent = new Intent(this, GameTableActivity.class);
        loginIntent.putExtra(DatabaseHandler.KEY_USER_ID, userId);
        startActivity(loginIntent);
        setResult(1);
        finish();
    }

    @Override
    public void onClick(View v) {
        String buttonText = imageButton.getText().toString();

        // When the picker is started, sending waits for its result in onActivityResult; otherwise
        // the user is sent right away.
        boolean languagePickerStarted = startSelectLanguageActivity(MainActivity.LANGUAGE_ACTIVITY_REQUEST, buttonText, true);
        if (!languagePickerStarted) {
            sendUser();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for the picker's own request code sends the user; a cancelled picker
        // leaves the form as it was.
        if (requestCode == MainActivity.LANGUAGE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            sendUser();
        }
    }

    public void sendUser() {
        String name = usernameEditText.getText().toString();
        // Only the name is trimmed; the password is sent exactly as typed, surrounding spaces
        // included.
        name = name.trim();
        // Lower-casing with Locale.ENGLISH keeps the result independent of the device language,
        // where a default locale could map letters such as 'I' differently.
        String email = emailEditText.getText().toString().toLowerCase(Locale.ENGLISH);
        String pwd = pwdEditText.getText().toString();
        // An empty email field is sent as null rather than as an empty string, so the address
        // stays optional.
        if (email.equals("")) {
            email = null;
        }

        QkApiWrapper.getInstance(this).createUser(this, name, email, pwd).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // Without logged_in set to true nothing happens in this method and the user stays
                // on the form.
                if (responseBody.has("logged_in") && responseBody.optBoolean("logged_in")) {
                    long id = QkGaeJsonHelper.saveUserRequest(CreateUserActivity.this, responseBody, dbHandler);

                    login(id);
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Computes a running AND over noneEmptyTextFields: once one field is empty the flag stays
     * false. For example, username "a" with an empty password gives true, then false. An empty
     * list would return true.
     */
    private boolean isFieldsNoneEmpty() {
        boolean isNoneEmpty = true;

        for (EditText editText : noneEmptyTextFields) {
            final String text = editText.getText().toString();
            if (isNoneEmpty && text.length() > 0) {
                isNoneEmpty = true;
            } else {
                isNoneEmpty = false;
            }
        }
        return isNoneEmpty;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after an edit to any of the three watched fields, so the button state always
        // reflects the current text.
        if (isFieldsNoneEmpty()) {
            imageButton.setEnabled(true);
        } else {
            imageButton.setEnabled(false);
        }
    }
}
