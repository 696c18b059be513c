/*
 * Signs up a new account with a unique name and checks that the game table it lands on shows that
 * name.
 */
package se.brisatra.quizkampen.act.login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.QkTestHost;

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
		String name = QkTestHost.uniqueName("ann");
		assertTrue(QkTestHost.screenTexts(QkTestHost.signUp(name, "secret1")).contains(name));
	}
}
