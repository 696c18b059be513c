/*
 * Creates an account through the app, removes the app's local session, and reaches the login
 * screen from the start screen as a returning user would. The tests then try the right password, a
 * wrong password, and the forgotten-password flow, all against the test server.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkGaeApiClient;
import se.brisatra.quizkampen.database.DatabaseHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** An account made earlier (through the app), then the app without a session: the login screen as reached from the start screen. */
	private static LoginActivity loginScreenForExistingAccount(String name, String email, String password)
	{
		// Both the account and the login screen live in the test's application context.
		Context ctx = RuntimeEnvironment.getApplication();
		QkTestHost.signUp(name, email, password);
		// Clearing the local settings and the client's cookies leaves the account on the server
		// but gives the app no session, so it must log in again.
		new DatabaseHandler(ctx).clearSettings();
		QkGaeApiClient.getInstance(ctx).clearCookies();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.loginImageButton).performClick();
		// A language picker may come first on this path, so it is confirmed before the login
		// screen is expected.
		QkTestHost.confirmLanguageIfAsked(main);
		return QkTestHost.nextActivity(main, LoginActivity.class);
	}

	/**
	 * Fills in both fields and taps the login button, which stays disabled while a field is empty.
	 */
	private static void type(LoginActivity login, String name, String password)
	{
		((EditText) login.findViewById(R.id.loginUsernameEditText)).setText(name);
		((EditText) login.findViewById(R.id.loginPasswordEditText)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	@Test
	public void rightPasswordOpensGameTable()
	{
		String name = QkTestHost.uniqueName("log");
		LoginActivity login = loginScreenForExistingAccount(name, null, "right1");
		((EditText) login.findViewById(R.id.loginUsernameEditText)).setText(name);
		// With only the name typed, the button is still disabled.
		assertFalse(login.findViewById(R.id.loginButton).isEnabled());
		type(login, name, "right1");

		GameTableActivity table = QkTestHost.nextActivity(login, GameTableActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(table).contains(name));
		// A successful login returns result code 1 and finishes the login screen.
		assertEquals(1, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsServerErrorAndStays()
	{
		String name = QkTestHost.uniqueName("log");
		LoginActivity login = loginScreenForExistingAccount(name, null, "right1");
		type(login, name, "wrong1");

		QkTestHost.waitFor(() -> QkTestHost.allTexts().contains("The username or the password is wrong."));
		// A wrong password opens nothing and keeps the login screen, and no settings are saved
		// locally.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertNull(new DatabaseHandler(login).getSettings());
	}

	@Test
	public void forgotPasswordSendsTheEmailToServer()
	{
		String name = QkTestHost.uniqueName("fgt");
		String email = name + "@example.com";
		LoginActivity login = loginScreenForExistingAccount(name, email, "right1");
		// The forgotten-password screen is opened from the link on the login screen.
		login.findViewById(R.id.forgotPasswordText).performClick();
		ForgotPasswordActivity forgot = QkTestHost.nextActivity(login, ForgotPasswordActivity.class);

		((EditText) forgot.findViewById(R.id.emailEditText)).setText(email);
		forgot.findViewById(R.id.resetPasswordButton).performClick();
		// the server knew the address: its notice, not its "no account" error
		QkTestHost.waitFor(() -> QkTestHost.allTexts().contains("no new password was sent"));
	}
}
