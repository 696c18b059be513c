/*
 * Simulates the end of a first Facebook login by setting the SDK's current access token and
 * calling the app's success callback directly. The test then picks a user name on the choose-name
 * screen and checks that the new account reaches the game table. The @After clears the token, so
 * no later test starts as a Facebook user.
 */
package se.brisatra.quizkampen.act.login;

import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook's own login can't run here; from the moment its SDK hands the app the user's id and token
 * (MainActivity.facebookLoginSucceeded, the callback FacebookHelper calls), the rest talks to the game server only.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseUserNameActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	@After
	public void forgetFacebookLogin()
	{
		AccessToken.setCurrentAccessToken(null);
	}

	@Test
	public void firstFacebookLoginAsksForNameAndCreatesTheAccount()
	{
		// A Facebook id made from nanoTime is new to the server on each run, so the login counts
		// as a first one.
		String fid = String.valueOf(System.nanoTime());
		AccessToken.setCurrentAccessToken(new AccessToken("fbtoken", FacebookSdk.getApplicationId(), fid, null, null, null, null, null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.facebookLoginSucceeded(fid, fid + "@example.com", "Ann", "fbtoken");

		ChooseUserNameActivity choose = QkTestHost.nextActivity(main, ChooseUserNameActivity.class);
		// The confirm button stays disabled until a name has been typed.
		assertFalse(choose.findViewById(R.id.resetPasswordButton).isEnabled());
		String name = QkTestHost.uniqueName("fb");
		((EditText) choose.findViewById(R.id.usernameEditText)).setText(name);
		choose.findViewById(R.id.resetPasswordButton).performClick();

		GameTableActivity table = QkTestHost.nextActivity(choose, GameTableActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(table).contains(name));
		// The choose-name screen reports result code 1 to its caller once the account exists.
		assertEquals(1, shadowOf(choose).getResultCode());
	}
}
