/*
 * Opens the promo-code screen from a new user's settings and submits a code. It checks that the
 * server's refusal text appears and that the typed code is still in the field afterwards.
 */
package se.brisatra.quizkampen.act.settings;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CodeInputActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	@Test
	public void anUnknownCodeShowsTheServersRefusal()
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable("pc");
		QkTestHost.click(table, table.getString(R.string.settings_desc));
		SettingsActivity settings = QkTestHost.nextActivity(table, SettingsActivity.class);
		QkTestHost.clickIn(settings, settings.getString(R.string.menu_promo_code));
		CodeInputActivity codes = QkTestHost.nextActivity(settings, CodeInputActivity.class);

		((EditText) codes.findViewById(R.id.codeEditText)).setText("FREECOINS");
		// Submitting goes through the button's click listener, just as a tap would.
		codes.findViewById(R.id.codeSubmitButton).performClick();
		QkTestHost.waitFor(() -> QkTestHost.allTexts().contains("That code is not valid."));

		// After the refusal is shown, the field must still hold exactly the code that was sent.
		assertEquals("FREECOINS", ((TextView) codes.findViewById(R.id.codeEditText)).getText().toString());
	}
}
