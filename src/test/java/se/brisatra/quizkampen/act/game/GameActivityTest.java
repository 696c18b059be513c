package se.brisatra.quizkampen.act.game;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import se.brisatra.quizkampen.QkRemotePlayer;
import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.QkGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFlippingViewAnimator.class)
public class GameActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	@Test
	public void roundIsUploadedAndTheOpponentAnswersTheSameQuestions()
	{
		String[] names = new String[2];
		GameActivity game = GamePlay.newGame(names);
		GamePlay.pressPlay(game);
		GamePlay.chooseCategory(game, 0);
		AnswerQuestionView ans = GamePlay.answerView(game);
		GamePlay.turnFirstCard(ans);
		// The first tap is wrong so that the score dot and the button's drawable state can be
		// checked for the wrong case.
		AlternativeButton wrong = GamePlay.tap(ans, false);
		List<ScoreDot> dots = GamePlay.all(ans, ScoreDot.class);
		assertEquals("Wrong", dots.get(0).getContentDescription());
		assertTrue(wrong.getAlternativeBackgroundView().getDrawableState().length > 0
				&& contains(wrong.getAlternativeBackgroundView().getDrawableState(), se.brisatra.quizkampen.base.R.attr.state_wrong));
		// The text of view 52521, the view answerRound also reads, is kept to compare with the
		// opponent's first question.
		String first = ((android.widget.TextView) GamePlay.currentCard(ans).getCurrentView().findViewById(52521)).getText().toString();
		GamePlay.idle(300);
		GamePlay.flyCardOut(ans);
		GamePlay.tap(ans, true);
		assertEquals("Correct", dots.get(1).getContentDescription());
		GamePlay.idle(300);
		GamePlay.flyCardOut(ans);
		GamePlay.tap(ans, true);
		GamePlay.idle(300);
		GamePlay.flyCardOut(ans);
		GamePlay.waitForStatus(game, "Waiting");
		// One wrong and two right answers give the first player 2 against 0.
		assertTrue(QkTestHost.screenTexts(game).contains(" 2 - 0 "));

		// the opponent sees the score and gets the same questions
		GameTableActivity table = QkTestHost.loginOnGameTable(names[1]);
		// Logging in as the opponent replaces the session, and the opponent opens the game from
		// the row showing the first player's name.
		GameActivity theirs = GamePlay.openGame(table, names[0]);
		GamePlay.waitForStatus(theirs, "Play");
		assertTrue(QkTestHost.screenTexts(theirs).contains(" 0 - 2 "));
		GamePlay.pressPlay(theirs);
		List<String> questions = GamePlay.answerRound(theirs, true, true, true);
		assertEquals(first, questions.get(0));
		GamePlay.waitForStatus(theirs, "Play");
		// After three right answers the opponent leads 3 to 2.
		assertTrue(QkTestHost.screenTexts(theirs).contains(" 3 - 2 "));
	}

	@Test
	public void aQuestionNotAnsweredInTimeTimesOutAsWrong()
	{
		GameActivity game = GamePlay.newGame(new String[2]);
		GamePlay.pressPlay(game);
		GamePlay.chooseCategory(game, 2);
		AnswerQuestionView ans = GamePlay.answerView(game);
		GamePlay.turnFirstCard(ans);
		GamePlay.alternatives(ans);
		// Without a tap, 21000 ms of looper time lets the answer timer run out, so the question
		// counts as wrong.
		GamePlay.idle(21000);
		assertTrue(QkTestHost.screenTexts(game).contains("Timed out"));
		assertEquals("Wrong", GamePlay.all(ans, ScoreDot.class).get(0).getContentDescription());
	}

	/** A lifeline game's free 50/50 removes two wrong alternatives; the next 50/50 costs coins, which the server keeps. */
	@Test
	public void fiftyFiftyRemovesTwoWrongAlternativesAndTheNextOneCostsCoins()
	{
		String[] names = new String[2];
		GameActivity game = GamePlay.newGame(names);
		GamePlay.pressPlay(game);
		GamePlay.chooseCategory(game, 1);
		AnswerQuestionView ans = GamePlay.answerView(game);
		GamePlay.turnFirstCard(ans);
		List<AlternativeButton> alts = GamePlay.alternatives(ans);
		View bank = GamePlay.all(ans, LifelineIngameBank.class).get(0);
		assertEquals("10\n", QkTestHost.visibleTexts(bank));
		fiftyFifty(ans).performClick();
		GamePlay.idle(2500);
		// Removed alternatives show no text, so together these assertions mean exactly two were
		// removed and the correct one stayed.
		assertTrue(alts.stream().filter(b -> QkTestHost.visibleTexts(b).isEmpty()).allMatch(b -> !b.getAlternative().isCorrectAnswer()));
		assertEquals(2, alts.stream().filter(b -> QkTestHost.visibleTexts(b).isEmpty()).count());
		assertEquals("10\n", QkTestHost.visibleTexts(bank)); // the free one
		GamePlay.tap(ans, true);
		GamePlay.idle(300);
		GamePlay.flyCardOut(ans);

		GamePlay.alternatives(ans);
		fiftyFifty(ans).performClick(); // no free 50/50 left: 2 coins
		GamePlay.idle(700);
		// The paid 50/50 costs 2 coins, taking the balance from 10 to 8.
		assertEquals("8\n", QkTestHost.visibleTexts(bank));
		GamePlay.tap(ans, true);
		GamePlay.idle(300);
		GamePlay.flyCardOut(ans);
		GamePlay.tap(ans, true);
		GamePlay.idle(300);
		GamePlay.flyCardOut(ans);
		GamePlay.waitForStatus(game, "Waiting");
		// the balance the server sent back after the round
		assertEquals(8, new DatabaseHandler(game).getUserCoins(GamePlay.userNamed(game, names[0]).getId()).nCoins);
	}

	/** A challenge that reached the server after the game table was loaded, so not yet on the phone, opens from the server. */
	@Test
	public void aGameNotYetOnThePhoneOpensFromTheServer()
	{
		// The remote player invites this user on the server after the table has loaded, so the
		// game is not in the phone's database.
		String me = QkTestHost.uniqueName("nl");
		GameTableActivity table = QkTestHost.signUp(me, GamePlay.PWD);
		long userId = GamePlay.userNamed(table, me).getId();
		QkRemotePlayer bo = new QkRemotePlayer("nb");
		long gameId = bo.inviteAndPlayFirstRound(userId);
		// The intent is built with the game id, the user id and the game type.
		Intent open = new Intent(table, GameActivity.class).putExtra(DatabaseHandler.KEY_GAME_ID, gameId)
				.putExtra(DatabaseHandler.KEY_USER_ID, userId).putExtra("game_type", QkGame.class);
		GameActivity game = Robolectric.buildActivity(GameActivity.class, open).setup().get();
		// Once the Play button is there, the opponent's name on screen shows the game was fetched
		// from the server.
		GamePlay.advanceUntil(() -> game.findViewById(R.id.play_game_button) != null);
		assertTrue(QkTestHost.screenTexts(game).contains(bo.name));
	}

	/**
	 * Waits until the lifeline of type 1 is clickable and not animating, then returns that button.
	 */
	private static LifelineSideButton fiftyFifty(AnswerQuestionView ans)
	{
		GamePlay.advanceUntil(() -> GamePlay.all(ans, LifelineSideButton.class).stream()
				.anyMatch(b -> b.qkLifelineViewData.type == 1 && b.isClickable() && b.getAnimation() == null));
		return GamePlay.all(ans, LifelineSideButton.class).stream().filter(b -> b.qkLifelineViewData.type == 1).findFirst().get();
	}

	private static boolean contains(int[] states, int state)
	{
		for (int s : states)
			if (s == state)
				return true;
		return false;
	}
}
