package se.brisatra.quizkampen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.CreateUserActivity;
import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.act.login.SelectLanguageActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.client.QkGaeApiClient;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import server.QkStandInServer;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the stand-in server on R.string.quiz_server_url's port, and the main looper. */
public class QkTestHost
{
	/** Starts the server once, and drops the process-wide state an earlier test's app left (each test is a new install). */
	public static synchronized void startServer()
	{
		// Robolectric connects any bound service with a null binder; Facebook's app-event logger then fails on it.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// Runs before the started check, so every test gets the reset, even when the server is
		// already up.
		newProcess();
		// each Robolectric sandbox has its own statics: the start is remembered JVM-wide
		if (System.getProperty("qk.standin.started") != null)
			return;
		// the app reaches the server only through this setting
		String url = RuntimeEnvironment.getApplication().getString(R.string.quiz_server_url);
		QkStandInServer.start(Uri.parse(url).getPort());
		System.setProperty("qk.standin.started", "true");
	}

	/**
	 * Singletons outlive a test in this JVM, while each test gets a new app with empty files: reopen the database,
	 * forget the SQLite helper opened on the previous app's files, rebuild the API client on this app's cookie store,
	 * clear the game table's refresh marks.
	 */
	private static void newProcess()
	{
		Context app = RuntimeEnvironment.getApplication();
		new DatabaseHandler(app).resetStack();
		// The helper class is named by string and its field sInstance by name; renaming either
		// breaks this reset without a compile error.
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(QkTestHost.class.getClassLoader(),
				"se.brisatra.quizkampen.models.SQLiteModel$SQLiteHelper"), "sInstance", null);
		QkGaeApiClient.resetClient(app);
		QkRefreshGametableHelper.setFullRefresh(app);
		QkRefreshGametableHelper.setPrepareFullRefresh(app);
	}

	/** A push message about a game (0: the whole game table), handled on this thread as Play services would on its own. */
	public static void push(long gameId)
	{
		Bundle message = new Bundle();
		message.putString("message_text", "news");
		message.putString("g", String.valueOf(gameId));
		Robolectric.buildService(QkGcmListenerService.class).create().get().onMessageReceived("server", message);
	}

	/** Lets a second of real time pass (QkPermissionsHelper.shouldStartNewGame reads the wall clock). */
	public static void afterASecond()
	{
		try
		{
			// 1100 ms rather than 1000 ms leaves a margin, so a wall-clock check for one elapsed
			// second holds.
			Thread.sleep(1100);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (the network calls answer on other threads). */
	public static void waitFor(BooleanSupplier condition)
	{
		// A 15 s real-time deadline for the whole wait.
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			// The looper is idled before the first check, so even an already true condition lets
			// posted work run once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting; the windows show:\n" + windowTexts());
			try
			{
				// Gives the network threads real time to answer; this does not advance the main
				// looper's clock.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the visible views under root, one a line. */
	public static String visibleTexts(View root)
	{
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb)
	{
		// A view that is not VISIBLE hides its whole subtree. Empty texts are skipped.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** When the activity opened the language picker, confirms its first choice and hands the result back. */
	public static void confirmLanguageIfAsked(Activity a)
	{
		ShadowActivity shadow = shadowOf(a);
		// The same queue is peeked twice; next is null when nothing was started for a result.
		Intent next = shadow.peekNextStartedActivityForResult() == null ? null : shadow.peekNextStartedActivityForResult().intent;
		if (next == null || !next.getComponent().getClassName().equals(SelectLanguageActivity.class.getName()))
			return;
		// Takes the picker off both queues, so that a later nextActivity sees the activity started
		// after it, not the picker.
		shadow.getNextStartedActivityForResult();
		shadow.getNextStartedActivity();
		Activity picker = Robolectric.buildActivity(SelectLanguageActivity.class, next).setup().get();
		picker.findViewById(R.id.select_language_button).performClick();
		// Delivers the picker's result code and intent to the waiting activity, as the system
		// would when the picker closes.
		shadow.receiveResult(next, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Waits for the activity to start another one, and builds that one. */
	public static <T extends Activity> T nextActivity(Activity a, Class<T> expected)
	{
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		// Only the next started activity is looked at; any other class fails the test instead of
		// being skipped.
		if (!next.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("started " + next.getComponent().getClassName() + ", not " + expected.getName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	public static String screenTexts(Activity a)
	{
		return visibleTexts(a.getWindow().getDecorView());
	}

	/** A name no other test uses (the stand-in server lives as long as the JVM). */
	public static String uniqueName(String prefix)
	{
		// Keeps the last 8 digits of nanoTime: for example prefix "nl" gives a name of at most 10
		// characters.
		return prefix + System.nanoTime() % 100000000;
	}

	/** Makes a new account through CreateUserActivity, as a player does, and returns the game table it lands on (the sign-up screen closed). */
	public static GameTableActivity signUp(String name, String password)
	{
		return signUp(name, null, password);
	}

	public static GameTableActivity signUp(String name, String email, String password)
	{
		CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
		((EditText) create.findViewById(R.id.usernameEditText)).setText(name);
		if (email != null)
			((EditText) create.findViewById(R.id.emailEditText)).setText(email);
		((EditText) create.findViewById(R.id.passwordEditText)).setText(password);
		create.findViewById(R.id.createAccountImageButton).performClick();
		confirmLanguageIfAsked(create);
		GameTableActivity table = nextActivity(create, GameTableActivity.class);
		// Waits until the name shows and the table refresh has ended, so the caller starts from a
		// settled table.
		waitFor(() -> screenTexts(table).contains(name) && !QkRefreshGametableHelper.getHandler().isRefreshing());
		// Checked only after the table is up, by which time the sign-up screen should have
		// finished itself.
		if (!create.isFinishing())
			throw new AssertionError("the sign-up screen stays open");
		return table;
	}

	/** Logs an account made with the password secret1 in again through LoginActivity; returns its game table. */
	public static GameTableActivity loginOnGameTable(String name)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginUsernameEditText)).setText(name);
		((EditText) login.findViewById(R.id.loginPasswordEditText)).setText("secret1");
		login.findViewById(R.id.loginButton).performClick();
		GameTableActivity table = nextActivity(login, GameTableActivity.class);
		waitFor(() -> screenTexts(table).contains(name) && !QkRefreshGametableHelper.getHandler().isRefreshing());
		return table;
	}

	/** Pauses and stops an activity that another one has covered (the tests build each started activity anew). */
	public static void leave(Activity a)
	{
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
	}

	/** Lets the main looper's clock run on (CustomDialog shows and dismisses after delays and animations). */
	public static void settle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The texts of every window shown (activities and CustomDialogs, which add their own window). */
	public static String windowTexts()
	{
		StringBuilder sb = new StringBuilder();
		for (View root : windows())
			sb.append(visibleTexts(root));
		return sb.toString();
	}

	/** Clicks the visible view, in any window, whose text equals text (ignoring case). */
	public static void clickText(String text)
	{
		List<View> ws = windows();
		// mViews lists windows in the order they were added, so a dialog over an activity is
		// searched before it.
		for (int i = ws.size() - 1; i >= 0; i--) // the newest window first
		{
			View v = find(ws.get(i), text);
			// Climbs to the nearest ancestor with a click listener. When there is none, it stops
			// at the window root and clicks that.
			while (v != null && !v.hasOnClickListeners() && v.getParent() instanceof View)
				v = (View) v.getParent();
			if (v != null)
			{
				v.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no view shows " + text + " in:\n" + windowTexts());
	}

	/** Clicks the visible view of this activity's own screen whose text equals text (ignoring case). */
	public static void clickIn(Activity a, String text)
	{
		View v = find(a.getWindow().getDecorView(), text);
		while (v != null && !v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		if (v == null)
			throw new AssertionError("no view shows " + text + " in:\n" + screenTexts(a));
		v.performClick();
		settle();
	}

	/** The first visible view under v whose text, trimmed, equals text (ignoring case); null when none. */
	public static View find(View v, String text)
	{
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Creates an account with a unique name through the app and returns the game table it lands on. */
	public static GameTableActivity newUserAtGameTable(String prefix)
	{
		return signUp(uniqueName(prefix), "secret1");
	}

	/** Clicks the clickable view holding (or being) the last visible view with this text or content description. */
	public static void click(Activity a, String text)
	{
		// Unlike clickText, the match is exact and case-sensitive, untrimmed, and a content
		// description counts too.
		textsAfterFrame(a);
		List<View> found = new ArrayList<>();
		for (View root : windows())
			find(root, text, found);
		if (found.isEmpty())
		{
			// rows below a tall list header: scroll the lists to their ends
			for (View root : windows())
				scrollLists(root);
			textsAfterFrame(a);
			for (View root : windows())
				find(root, text, found);
		}
		// The last match in tree order, so a view in the newest window wins over the same text
		// underneath.
		View v = found.isEmpty() ? null : found.get(found.size() - 1);
		if (v == null)
			throw new AssertionError("no view \"" + text + "\" in:\n" + allTexts());
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		// Runs only the work due now; the looper clock is not advanced as settle() does.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void scrollLists(View v)
	{
		if (v instanceof android.widget.ListView)
			((android.widget.ListView) v).setSelection(((android.widget.ListView) v).getCount() - 1);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				scrollLists(((ViewGroup) v).getChildAt(i));
	}

	private static void find(View v, String text, List<View> found)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if ((v instanceof TextView && text.contentEquals(((TextView) v).getText()))
				|| text.contentEquals(String.valueOf(v.getContentDescription())))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), text, found);
	}

	/** Lets a frame pass (layout of lists, posted animations) and returns the screen's texts. */
	public static String textsAfterFrame(Activity a)
	{
		// 17 ms is about one 60 Hz frame (1000 / 60 ≈ 16.7 ms).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
		return screenTexts(a);
	}

	/** The root views of every window shown (activities, and the app's CustomDialogs, which are windows of their own). */
	public static List<View> windows()
	{
		// mViews is a private field read by reflection. The copy lets callers iterate while
		// windows are added or removed.
		return new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
	}

	/** The visible texts of every window, after a frame. */
	public static String allTexts()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
		return windowTexts();
	}

	/** What the server holds for a player: the reply of a fresh login through the app's API wrapper. */
	public static JSONObject loginReply(Activity a, String name, String password)
	{
		// The callback runs while waitFor idles the main looper. A null body leaves reply empty,
		// so the wait ends in its timeout.
		AtomicReference<JSONObject> reply = new AtomicReference<>();
		QkApiWrapper.getInstance(a).login(a, name, password)
				.enqueue(new Callback<JSONObject>()
				{
					@Override
					public void onResponse(Response<JSONObject> response, Retrofit retrofit)
					{
						reply.set(response.body());
					}

					@Override
					public void onFailure(Throwable t)
					{
						throw new AssertionError(t);
					}
				});
		waitFor(() -> reply.get() != null);
		return reply.get();
	}
}
