/*
 * Sends the typed code to the server. On success it stores any user record in the reply and clears
 * the field. On error nothing here runs, so the field keeps its text and the code can be edited
 * and sent again.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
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
 * Promotional code entry: the code goes to the server, which answers with a popup (and perhaps a new user).
 */
public class CodeInputActivity extends QkBackgroundActivity implements View.OnClickListener {
    private EditText mCodeEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_code_input);

        mCodeEditText = (EditText) findViewById(R.id.codeEditText);
        findViewById(R.id.codeSubmitButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only surrounding spaces are removed before posting, so the code is otherwise sent
        // exactly as typed.
        String code = mCodeEditText.getText().toString().trim();
        QkApiWrapper.getInstance(this).postPromotionalCode(code)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // The user is saved only when the reply carries a user-info object. Either
                        // way the field is cleared after a successful reply.
                        if (responseBody.optJSONObject(QkGaeJsonHelper.KEY_USER_INFO) != null) {
                            QkGaeJsonHelper.saveUserRequest(CodeInputActivity.this, responseBody,
                                    new DatabaseHandler(CodeInputActivity.this));
                        }
                        mCodeEditText.setText("");
                    }
                });
    }
}
