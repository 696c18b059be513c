package se.brisatra.quizkampen.act.login;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CreateUserActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	@Test
	public void newAccountLandsOnGameTableWithItsName()
	{
		CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
		String name = "ann" + System.nanoTime() % 1000000;
		((EditText) create.findViewById(R.id.usernameEditText)).setText(name);
		((EditText) create.findViewById(R.id.passwordEditText)).setText("secret1");
		create.findViewById(R.id.createAccountImageButton).performClick();
		QkTestHost.confirmLanguageIfAsked(create);

		GameTableActivity table = QkTestHost.nextActivity(create, GameTableActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(table).contains(name));
		assertTrue(create.isFinishing());
	}
}
