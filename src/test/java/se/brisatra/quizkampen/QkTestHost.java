package se.brisatra.quizkampen;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import server.QkStandInServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the stand-in server on R.string.quiz_server_url's port, and the main looper. */
public class QkTestHost
{
	public static final int SERVER_PORT = 18765;
	private static QkStandInServer sServer;

	public static synchronized void startServer()
	{
		if (sServer != null)
			return;
		try
		{
			sServer = QkStandInServer.start(SERVER_PORT);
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

	public static String screenTexts(Activity a)
	{
		return visibleTexts(a.getWindow().getDecorView());
	}
}
