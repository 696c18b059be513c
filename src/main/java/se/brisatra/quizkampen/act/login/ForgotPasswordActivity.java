/*
 * Asks for an email address and requests a password reset for it. The reset button is enabled only
 * while the email field holds text. A click either routes through the language picker first, with
 * the reset run from onActivityResult when the picker returns RESULT_OK, or resets immediately.
 * The success response is ignored and the screen stays open.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

public class ForgotPasswordActivity extends QkActivity implements View.OnClickListener, TextWatcher {
    private EditText emailEditText;
    private TextView resetPasswordButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QkBackgroundActivity.setBackgroundWithPattern(this);

        setContentView(R.layout.forgot_password);

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        resetPasswordButton = (TextView) findViewById(R.id.resetPasswordButton);

        emailEditText.addTextChangedListener(this);

        resetPasswordButton.setOnClickListener(this);
        // Disabled at start because the email field is empty; afterTextChanged toggles it from
        // then on.
        resetPasswordButton.setEnabled(false);
    }

    private Activity getContext() {
        return this;
    }

    @Override
    public void onClick(View v) {
        String buttonText = resetPasswordButton.getText().toString();

        // A started picker defers the reset to onActivityResult, so reset runs once either way.
        boolean languagePickerStarted = startSelectLanguageActivity(MainActivity.LANGUAGE_ACTIVITY_REQUEST, buttonText, false);
        if (!languagePickerStarted) {
            reset();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the request code and RESULT_OK must match; a cancelled picker sends nothing.
        if (requestCode == MainActivity.LANGUAGE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            reset();
        }
    }

    private void reset() {
        // Lower-cased with Locale.ENGLISH so the address does not depend on the device language;
        // it is not trimmed, so surrounding spaces are sent as typed.
        String email = emailEditText.getText().toString().toLowerCase(Locale.ENGLISH);

        QkApiWrapper.getInstance(this).resetPassword(email).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            // Success needs no handling here and the activity is not finished.
            @Override protected void onApiSuccess(JSONObject ignored) {
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any text enables the button, even spaces only.
        if (emailEditText.getText().toString().length() > 0) {
            resetPasswordButton.setEnabled(true);
        } else {
            resetPasswordButton.setEnabled(false);
        }
    }
}
