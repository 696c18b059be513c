/*
 * Signs up a fresh account on the test server and waits for the monthly quiz row on the game
 * table. It taps that row to reach the rules screen, confirms with OK and plays one round of the
 * quiz, answering right, right, wrong. It then checks the score shown and the answers the server
 * stored. The shadow ViewAnimator lets the question card's flip animations finish, so the round
 * can move on to its alternatives.
 */
package se.brisatra.quizkampen.act.game;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFlippingViewAnimator.class)
public class MonthlyQuizRuleActivityTest
{
	@Before
	public void setUp()
	{
		QkTestHost.startServer();
	}

	/** The monthly quiz's row opens its rules; OK starts the quiz, and a played round's answers reach the server. */
	@Test
	public void rulesThenAPlayedRoundIsPosted() throws java.io.IOException
	{
		String name = QkTestHost.uniqueName("mq");
		GameTableActivity table = QkTestHost.signUp(name, GamePlay.PWD);
		// The row appears only after the game table has loaded its list, so the test polls until
		// quizRow finds it.
		GamePlay.advanceUntil(() -> quizRow(table) != null);
		View row = quizRow(table);
		// The matched TextView need not carry the click listener itself, so the loop climbs to the
		// nearest ancestor that has one.
		while (!row.hasOnClickListeners())
			row = (View) row.getParent();
		row.performClick();
		MonthlyQuizRuleActivity rules = QkTestHost.nextActivity(table, MonthlyQuizRuleActivity.class);
		GamePlay.tapText("OK");
		GameActivity quiz = QkTestHost.nextActivity(rules, GameActivity.class);
		GamePlay.pressPlay(quiz);
		GamePlay.answerRound(quiz, true, true, false);
		GamePlay.waitForStatus(quiz, "Play");
		// The first two answers are right, so the score line is expected to show 2 on the player's
		// side.
		assertTrue(QkTestHost.screenTexts(quiz).contains(" 2 - "));
		// what the server holds, asked through the app's own client (its session)
		JSONObject sent = QkApiWrapper.getInstance(quiz).getQuiz(String.valueOf(quiz.getIntent().getLongExtra("KEY_GAME_ID", 0)))
				.execute().body().optJSONObject("quiz");
		// The server stores one entry per answered question, so three answers give three entries.
		JSONArray held = sent.optJSONObject("your_answers").optJSONArray("answers");
		assertEquals(3, held.length());
		// An answer value of 0 marks the correct alternative, and any value above 0 marks a wrong
		// one.
		assertEquals(0, held.optJSONObject(0).optInt("answer")); // right
		assertTrue(held.optJSONObject(2).optInt("answer") > 0); // wrong
		// Index 3 is the fourth question, which was never answered in this round, so its
		// correct-answer share is expected to stay at 0.
		assertEquals(0, sent.optJSONArray("questions").optJSONObject(3).optJSONObject("stats").optInt("correct_answer_percent")); // unanswered: no shares
	}

	/**
	 * Returns the first TextView whose text starts with "Monthly quiz ", or null while none is on
	 * screen. The null is the signal advanceUntil keeps polling on.
	 */
	private static TextView quizRow(GameTableActivity table)
	{
		for (TextView t : GamePlay.all(table.getWindow().getDecorView(), TextView.class))
			if (t.getText().toString().startsWith("Monthly quiz "))
				return t;
		return null;
	}
}
