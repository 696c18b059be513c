/*
 * Lets a user signed in through Facebook or VK pick a name and create an account on the server.
 * The intent extras select the path: a Facebook id sends the current Facebook access token, and
 * otherwise the VK id and VK token are sent. When the response reports logged_in, the user is
 * saved locally and the game table opens with the stored id, closing this screen.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.vk.sdk.VKAccessToken;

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
import se.brisatra.quizkampen.views.AutoFitButton;

public class ChooseUserNameActivity extends QkActivity implements View.OnClickListener, TextWatcher {
	public static final String KEY_FACEBOOK_ID = "facebook_id";
	public static final String KEY_VK_ID = "vk_id";
	public static final String KEY_EMAIL = "email";

	private DatabaseHandler dbHandler;
	private QkSettingsHelper qkSettingsHelper;

	private EditText nameEditText;

	private AutoFitButton changeNameBtn;
	private String facebookId;
	private String vkId;
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		QkBackgroundActivity.setBackgroundWithPattern(this);
		setContentView(R.layout.choose_username);

		dbHandler = new DatabaseHandler(this);
		qkSettingsHelper = dbHandler.getSettings();

		nameEditText = (EditText) findViewById(R.id.usernameEditText);
		changeNameBtn = (AutoFitButton) findViewById(R.id.resetPasswordButton);

		changeNameBtn.setOnClickListener(this);
		nameEditText.addTextChangedListener(this);

		// The launching intent must carry extras, since getExtras() is dereferenced directly for
		// the Facebook id and the email.
		facebookId = getIntent().getExtras().getString(KEY_FACEBOOK_ID);
		vkId = getIntent().getStringExtra(KEY_VK_ID);
		email = getIntent().getExtras().getString(KEY_EMAIL);

		// The button stays disabled until afterTextChanged sees text in the field.
		changeNameBtn.setEnabled(false);
	}

	private void login(long id) {
		Intent i = new Intent(this, GameTableActivity.class);
		i.putExtra(DatabaseHandler.KEY_USER_ID, id);
		startActivity(i);
		// Sets result code 1 for any activity that started this one for a result, then closes this
		// screen.
		setResult(1);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Leading and trailing spaces are stripped before the name is sent.
		final String name = this.nameEditText.getText().toString().trim();

		// Facebook takes priority, so if both ids were passed the VK id is ignored.
		if (facebookId != null) {
			QkApiWrapper.getInstance(this)
					.createUser(this, name, email, facebookId, null,
							AccessToken.getCurrentAccessToken().getToken())
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
						// Only a body with logged_in true saves the user and opens the game table;
						// any other success leaves the user on this screen.
						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							// OK
							if (responseBody.has("logged_in") && responseBody.optBoolean("logged_in")) {
								long id = QkGaeJsonHelper.saveUserRequest(ChooseUserNameActivity.this, responseBody, dbHandler);
								login(id);
							}
						}
					});
		} else {
			QkApiWrapper.getInstance(this)
					.createUserByVkId(this, name, email, vkId, null,
							VKAccessToken.currentToken().accessToken)
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
						@Override
						protected void onApiSuccess(JSONObject responseBody) {
							// OK
							if (responseBody.has("logged_in") && responseBody.optBoolean("logged_in")) {
								long id = QkGaeJsonHelper.saveUserRequest(ChooseUserNameActivity.this, responseBody, dbHandler);
								login(id);
							}
						}
					});
		}
	}

	/**
	 * TextWatcher
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any non-empty text enables the button, and clearing the field disables it again.
		if (nameEditText.getText().toString().length() > 0) {
			changeNameBtn.setEnabled(true);
		} else {
			changeNameBtn.setEnabled(false);
		}
	}
}
