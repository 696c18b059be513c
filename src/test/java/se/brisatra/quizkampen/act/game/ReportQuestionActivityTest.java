/*
 * Plays one round of a new game and opens the score dot of its second question. The test reports
 * that question as a factual error, then confirms the server's thank-you popup and checks that the
 * report screen finishes.
 */
package se.brisatra.quizkampen.act.game;

import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.base.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFlippingViewAnimator.class)
public class ReportQuestionActivityTest
{
	@Before
	public void setUp()
	{
		QkTestHost.startServer();
	}

	/** A played question's score dot → Report question → the server thanks for the report → the screen closes. */
	@Test
	public void aReportedQuestionIsThankedForAndTheScreenCloses()
	{
		GameActivity game = GamePlay.newGame(new String[2]);
		GamePlay.pressPlay(game);
		GamePlay.chooseCategory(game, 0);
		// answerRound returns the texts of the questions it answered, so index 1 is the second
		// question, the one answered wrong.
		String question = GamePlay.answerRound(game, true, false, true).get(1);
		GamePlay.waitForStatus(game, "Waiting");
		// The dot at index 1 belongs to that same second question, so the report screen must show
		// its text.
		GamePlay.all(game.getWindow().getDecorView(), GameStatusScoreDot.class).get(1).performClick();
		GamePlay.tapText("Report question");
		ReportQuestionActivity report = QkTestHost.nextActivity(game, ReportQuestionActivity.class);
		assertTrue(QkTestHost.screenTexts(report).contains(question));
		((CheckBox) report.findViewById(R.id.factualErrorCheckbox)).setChecked(true);
		report.findViewById(R.id.reportQuestionButton).performClick();
		// The thank-you text comes from the server's reply, so its popup proves the report reached
		// the server.
		GamePlay.advanceUntil(() -> QkTestHost.windowTexts().contains("Thank you")); // the server's popup
		GamePlay.tapText("OK");
		GamePlay.advanceUntil(report::isFinishing);
	}
}
