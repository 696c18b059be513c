package se.brisatra.quizkampen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import se.brisatra.quizkampen.act.login.SelectLanguageActivity;
import se.brisatra.quizkampen.base.R;
import server.QkStandInServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the stand-in server on R.string.quiz_server_url's port, and the main looper. */
public class QkTestHost
{
	private static QkStandInServer sServer;

	public static synchronized void startServer()
	{
		// Robolectric connects any bound service with a null binder; Facebook's app-event logger then fails on it.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// DatabaseHandler keeps its open database in a static stack, which outlives the previous test's application.
		try
		{
			java.lang.reflect.Field stack = se.brisatra.quizkampen.database.DatabaseHandler.class.getDeclaredField("DB_STACK");
			stack.setAccessible(true);
			((java.util.Collection<?>) stack.get(null)).clear();
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		if (sServer != null)
			return;
		try
		{
			// the app reaches the server only through this setting
			String url = RuntimeEnvironment.getApplication().getString(R.string.quiz_server_url);
			sServer = QkStandInServer.start(Uri.parse(url).getPort());
		}
		catch (IllegalStateException e)
		{
			// already started by another Robolectric sandbox in this JVM
		}
	}

	/** Runs the main looper until the condition holds (the network calls answer on other threads). */
	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try
			{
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
		Intent next = shadow.peekNextStartedActivityForResult() == null ? null : shadow.peekNextStartedActivityForResult().intent;
		if (next == null || !next.getComponent().getClassName().equals(SelectLanguageActivity.class.getName()))
			return;
		shadow.getNextStartedActivityForResult();
		shadow.getNextStartedActivity();
		Activity picker = Robolectric.buildActivity(SelectLanguageActivity.class, next).setup().get();
		picker.findViewById(R.id.select_language_button).performClick();
		shadow.receiveResult(next, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Waits for the activity to start another one, and builds that one. */
	public static <T extends Activity> T nextActivity(Activity a, Class<T> expected)
	{
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		if (!next.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("started " + next.getComponent().getClassName() + ", not " + expected.getName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	public static String screenTexts(Activity a)
	{
		return visibleTexts(a.getWindow().getDecorView());
	}

	/** Creates an account with a unique name through the app and returns the game table it lands on. */
	public static se.brisatra.quizkampen.act.gametable.GameTableActivity newUserAtGameTable(String prefix)
	{
		se.brisatra.quizkampen.act.login.CreateUserActivity create =
				Robolectric.buildActivity(se.brisatra.quizkampen.act.login.CreateUserActivity.class).setup().get();
		String name = prefix + System.nanoTime() % 1000000;
		((TextView) create.findViewById(R.id.usernameEditText)).setText(name);
		((TextView) create.findViewById(R.id.passwordEditText)).setText("secret1");
		create.findViewById(R.id.createAccountImageButton).performClick();
		confirmLanguageIfAsked(create);
		se.brisatra.quizkampen.act.gametable.GameTableActivity table =
				nextActivity(create, se.brisatra.quizkampen.act.gametable.GameTableActivity.class);
		waitFor(() -> screenTexts(table).contains(name));
		return table;
	}

	/** Clicks the clickable view holding (or being) the last visible view with this text or content description. */
	public static void click(Activity a, String text)
	{
		textsAfterFrame(a);
		java.util.List<View> found = new java.util.ArrayList<>();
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
		View v = found.isEmpty() ? null : found.get(found.size() - 1);
		if (v == null)
			throw new AssertionError("no view \"" + text + "\" in:\n" + allTexts());
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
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

	private static void find(View v, String text, java.util.List<View> found)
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
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
		return screenTexts(a);
	}

	/** The root views of every window shown (activities, and the app's CustomDialogs, which are windows of their own). */
	@SuppressWarnings("unchecked")
	public static java.util.List<View> windows()
	{
		try
		{
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			java.lang.reflect.Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			return new java.util.ArrayList<>((java.util.List<View>) views.get(instance));
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The visible texts of every window, after a frame. */
	public static String allTexts()
	{
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
		StringBuilder sb = new StringBuilder();
		for (View root : windows())
			sb.append(visibleTexts(root));
		return sb.toString();
	}

	/** What the server holds for a player: the reply of a fresh login through the app's API wrapper. */
	public static org.json.JSONObject loginReply(Activity a, String name, String password)
	{
		java.util.concurrent.atomic.AtomicReference<org.json.JSONObject> reply = new java.util.concurrent.atomic.AtomicReference<>();
		se.brisatra.quizkampen.connection.client.QkApiWrapper.getInstance(a).login(a, name, password)
				.enqueue(new retrofit.Callback<org.json.JSONObject>()
				{
					@Override
					public void onResponse(retrofit.Response<org.json.JSONObject> response, retrofit.Retrofit retrofit)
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
