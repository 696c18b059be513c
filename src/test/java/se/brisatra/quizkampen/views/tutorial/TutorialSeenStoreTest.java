package se.brisatra.quizkampen.views.tutorial;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TutorialSeenStoreTest
{
	@Test
	public void countsEachTutorialApartUntilCleared()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		TutorialSeenStore.setTutorialSeen(ctx, 3);
		TutorialSeenStore.setTutorialSeen(ctx, 3);
		TutorialSeenStore.setTutorialSeen(ctx, 4);
		assertEquals(2, TutorialSeenStore.getTutorialSeen(ctx, 3));
		assertEquals(1, TutorialSeenStore.getTutorialSeen(ctx, 4));
		TutorialSeenStore.clearTutorial(ctx);
		assertEquals(0, TutorialSeenStore.getTutorialSeen(ctx, 3));
	}
}
