/*
 * Launches the start screen as the launcher does and covers its paths against the test server.
 * These are a fresh install, the guest sign-up, the one-time language picker and the help page.
 * The other paths are three restarts with a saved session: recently refreshed, due for a refresh,
 * and unknown to the server. Each session case first signs up through the app and then changes
 * only the refresh state or the cookies before launching again.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkGaeApiClient;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** Starts the app as the phone's launcher does. */
	public static MainActivity launch()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		// Asserting the launch intent's target proves the manifest makes MainActivity the launcher
		// entry.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	@Test
	public void freshInstallShowsLoginButtons()
	{
		String texts = QkTestHost.screenTexts(launch());
		// Each expected label is checked on its own, and the failure message lists every text
		// found on screen.
		for (String button : new String[]{"Play as guest", "Log in", "Log in with Facebook", "?"})
			assertTrue(button + " missing in:\n" + texts, texts.contains(button));
	}

	@Test
	public void guestPlaysUnderTheNameTyped()
	{
		MainActivity main = launch();
		main.findViewById(R.id.newAccountImageButton).performClick();
		// The language picker can appear before the guest screen, so it is confirmed first if
		// shown.
		QkTestHost.confirmLanguageIfAsked(main);
		NewGameTableUserActivity guest = QkTestHost.nextActivity(main, NewGameTableUserActivity.class);

		String name = QkTestHost.uniqueName("guest");
		EditText nameField = guest.findViewById(R.id.usernameEditText);
		nameField.setText(name);
		// The Done key on the name field submits it; no button is tapped.
		nameField.onEditorAction(EditorInfo.IME_ACTION_DONE);

		GameTableActivity table = QkTestHost.nextActivity(guest, GameTableActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(table).contains(name));
		assertTrue(QkSettingsHelper.isGuestUser(main));
		// the login screen goes away once the guest screen answers 1
		shadowOf(main).receiveResult(guest.getIntent(), shadowOf(guest).getResultCode(), null);
		// Passing the guest screen's result code back to the start screen makes the start screen
		// finish.
		assertTrue(main.isFinishing());
	}

	@Test
	public void languageIsAskedOnceAndTheChosenOneStored()
	{
		MainActivity main = launch();
		main.findViewById(R.id.loginImageButton).performClick();
		// The first login tap opens the language picker for a result instead of the login screen.
		Intent pickerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SelectLanguageActivity.class.getName(), pickerIntent.getComponent().getClassName());

		SelectLanguageActivity picker = Robolectric.buildActivity(SelectLanguageActivity.class, pickerIntent).setup().get();
		QkLanguage third = QkLanguageHelper.getLanguageBundle(picker).getLanguages()[2];
		((ViewPager) picker.findViewById(R.id.select_language_carousel)).setCurrentItem(2);
		// Moving the carousel to index 2 puts the third language's name in the label that the
		// button confirms.
		assertEquals(third.getLanguage(), ((TextView) picker.findViewById(R.id.select_language_name)).getText().toString());
		picker.findViewById(R.id.select_language_button).performClick();
		// The picker's result is handed back to the start screen, which stores the language and
		// goes on to the login screen.
		shadowOf(main).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// The languages are compared in their serialized form, not as objects.
		assertEquals(QkLanguage.serialize(third), QkLanguage.serialize(QkSettingsHelper.getSelectedLanguageNullIfNone(main)));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// next time: straight to the login screen
		MainActivity again = launch();
		// With a language already stored, a second launch goes straight to the login screen
		// without asking again.
		again.findViewById(R.id.loginImageButton).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpButtonOpensTheHelpPage()
	{
		MainActivity main = launch();
		QkTestHost.find(main.findViewById(R.id.main_wrapper_view), "?").performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(QkWebActivity.class.getName(), web.getComponent().getClassName());

		QkWebActivity page = Robolectric.buildActivity(QkWebActivity.class, web).setup().get();
		WebView view = findWebView(page.getWindow().getDecorView());
		// The help page loads the app's base URL with "/help?app=1" appended.
		assertEquals(main.getString(R.string.url_basic) + "/help?app=1", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void savedSessionRecentlyRefreshedOpensGameTableWithoutServer()
	{
		String name = QkTestHost.uniqueName("auto");
		// The user id is taken from the extra that the game table was started with after sign-up.
		long id = QkTestHost.signUp(name, "pw1").getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
		// Marks the game table as fully refreshed just now, so the next launch trusts the saved
		// session.
		QkRefreshGametableHelper.setFullRefresh(RuntimeEnvironment.getApplication());

		MainActivity main = launch();
		// started within onCreate, before any server answer could arrive
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(GameTableActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
		// The start screen finishes right after handing over to the table.
		assertTrue(main.isFinishing());
	}

	@Test
	public void savedSessionDueForRefreshLogsInThroughServer()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		String name = QkTestHost.uniqueName("auto");
		QkTestHost.signUp(name, "pw1");
		// Marks a full refresh as due, so the launch has to log in through the server before the
		// table opens.
		QkRefreshGametableHelper.setPrepareFullRefresh(ctx);

		MainActivity main = launch();
		GameTableActivity table = QkTestHost.nextActivity(main, GameTableActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(table).contains(name));
		assertTrue(main.isFinishing());
	}

	@Test
	public void sessionTheServerNoLongerKnowsShowsLoginScreen()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		QkTestHost.newUserAtGameTable("gone");
		// Dropping the cookies while keeping the local settings leaves a session that the server
		// no longer knows.
		QkGaeApiClient.getInstance(ctx).clearCookies();
		QkRefreshGametableHelper.setPrepareFullRefresh(ctx);

		MainActivity main = launch();
		// The server rejects the session, so the app clears its settings and stays on the start
		// screen with the login buttons; it starts no other activity.
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(main).contains("Play as guest"));
		assertNull(new DatabaseHandler(ctx).getSettings());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Searches depth-first through the view tree and returns the first WebView found, or null if
	 * there is none.
	 */
	private static WebView findWebView(View v)
	{
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				WebView found = findWebView(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
