/*
 * Checks that a guest picking a username already registered on the test server gets the server's
 * error and stays on the screen. A name is registered first through QkTestHost.signUp. A fresh
 * NewGameTableUserActivity is then built, and its tutorial bubble is let appear. The taken name is
 * typed and sent through the bubble's OK. The test checks that the "already taken" text shows,
 * that no activity was started and that the guest activity is not finishing.
 */
package se.brisatra.quizkampen.act.login;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewGameTableUserActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/** The tutorial bubble points at the name field; its OK sends the name, and a taken one gets the server's error. */
	@Test
	public void takenNameSentWithTutorialOkShowsServerErrorAndStays()
	{
		String taken = QkTestHost.uniqueName("taken");
		QkTestHost.signUp(taken, "pw1");

		NewGameTableUserActivity guest = Robolectric.buildActivity(NewGameTableUserActivity.class).setup().get();
		// Advancing the main looper's clock by three seconds runs the delayed posts, so the
		// tutorial text is on screen before the assertion reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(QkTestHost.screenTexts(guest).contains("Write your username here."));

		((EditText) guest.findViewById(R.id.usernameEditText)).setText(taken);
		// The view found by its "OK" text may sit inside the bubble without its own listener, so
		// clickable climbs to the ancestor that handles the click.
		clickable(QkTestHost.find(guest.getWindow().getDecorView(), "OK")).performClick();
		QkTestHost.waitFor(() -> QkTestHost.allTexts().contains("The name " + taken + " is already taken."));
		assertNull(shadowOf(guest).getNextStartedActivity());
		assertFalse(guest.isFinishing());
	}

	/**
	 * Walks up the parents of v until one has a click listener and returns it; v must lie below
	 * such a view, since the walk has no other stop.
	 */
	private static View clickable(View v)
	{
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		return v;
	}
}
