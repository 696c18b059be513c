/*
 * The login button is enabled only when the trimmed user name and the password are non-empty,
 * re-checked after each edit of either field. A press sends the trimmed name and the raw password
 * through the API wrapper. When the response's logged_in is true, the user is saved to the local
 * database, the result is set to 1 and the game table is launched. Errors are left to the dialog
 * callback; a response without logged_in true does nothing here.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;

/**
 * Log in with user name and password. On success the game table opens and MainActivity (which started this
 * for result) finishes on the result code 1.
 */
public class LoginActivity extends QkBackgroundActivity implements View.OnClickListener, TextWatcher {
    private EditText usernameEditText;
    private EditText passwordEditText;
    private View loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        usernameEditText = (EditText) findViewById(R.id.loginUsernameEditText);
        passwordEditText = (EditText) findViewById(R.id.loginPasswordEditText);
        loginButton = findViewById(R.id.loginButton);

        usernameEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);
        loginButton.setOnClickListener(this);
        // Starts disabled because afterTextChanged has not yet run for the empty fields.
        loginButton.setEnabled(false);
        findViewById(R.id.forgotPasswordText).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.forgotPasswordText) {
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        } else {
            login();
        }
    }

    private void login() {
        String name = usernameEditText.getText().toString().trim();
        // Only the name is trimmed; spaces in the password are kept as typed.
        String password = passwordEditText.getText().toString();

        QkApiWrapper.getInstance(this).login(this, name, password).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                if (responseBody.has("logged_in") && responseBody.optBoolean("logged_in")) {
                    // The id returned by saving the user is the one passed on to the game table
                    // launcher.
                    long id = QkGaeJsonHelper.saveUserRequest(LoginActivity.this, responseBody, new DatabaseHandler(LoginActivity.this));

                    setResult(1);
                    // The Facebook popup flag comes from the response and is false when the key is
                    // absent.
                    MainActivity.GameTableLauncher.launchGameTableActivity(LoginActivity.this, id, false,
                            responseBody.optBoolean(QkGaeJsonHelper.KEY_SHOW_FACEBOOK_ON_LOGIN_POPUP), true);
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Applies the same rules as login(): the name is judged after trimming and the password as
        // typed, so a password of only spaces still enables the button.
        loginButton.setEnabled(usernameEditText.getText().toString().trim().length() > 0
                && passwordEditText.getText().length() > 0);
    }
}
