package se.brisatra.quizkampen.act.game;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.models.User;

import static org.robolectric.Shadows.shadowOf;

/** The players and their game, made the app's way, for the tests of this package and of the stats. */
public final class GamePlay
{
	/**
	 * One password for every account that these helpers and the tests in this package sign up.
	 */
	static final String PWD = "secret1";

	/**
	 * Finds a user by name by trying local database ids 1 to 9999 in order. The first match wins,
	 * and a name not among them fails the test instead of returning null.
	 */
	static User userNamed(Activity a, String name)
	{
		DatabaseHandler db = new DatabaseHandler(a);
		for (long id = 1; id < 10000; id++)
		{
			User u = db.getUser(id);
			if (u != null && name.equals(u.getName()))
				return u;
		}
		throw new AssertionError("no user " + name);
	}

	/**
	 * The current player challenges a named opponent as the app's friend, found-player and rematch buttons do (in
	 * PixDuel that makes a lifeline game, mode 1); back on the game table.
	 */
	static GameTableActivity startGame(GameTableActivity table, String me, String opponent)
	{
		DatabaseHandler db = new DatabaseHandler(table);
		QkPermissionsHelper.openGameModeSelector(table, userNamed(table, me), userNamed(table, opponent), db);
		// The selector leads on to a new game table. The opponent's name showing there means the
		// new game has reached it.
		GameTableActivity next = QkTestHost.nextActivity(table, GameTableActivity.class);
		QkTestHost.waitFor(() -> QkTestHost.screenTexts(next).contains(opponent));
		return next;
	}

	/** Clicks the game table's row that shows the text, as the player does, and builds the GameActivity it starts. */
	static GameActivity openGame(GameTableActivity table, String rowText)
	{
		// Waits for the row first. find returns null while the row is missing or hidden, and the
		// climb below would throw on null.
		QkTestHost.waitFor(() -> find(table.getWindow().getDecorView(), rowText) != null);
		View v = find(table.getWindow().getDecorView(), rowText);
		// Climbs from the text to the first ancestor with a click listener, which is the row. A
		// text with no such ancestor ends in an exception rather than a quiet miss.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		return QkTestHost.nextActivity(table, GameActivity.class);
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the given one. A view that is not
	 * VISIBLE hides its whole subtree. Returns the first match in child order, or null.
	 */
	static TextView find(View root, String text)
	{
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				TextView t = find(((ViewGroup) root).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Runs the main looper with its clock moving (the game's views move on through animations and timers). */
	static void advanceUntil(BooleanSupplier condition)
	{
		// Wall-clock limit of 20 seconds. It is kept apart from the looper's clock, which idleFor
		// moves 50 ms per pass.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// Each pass moves the paused main looper 50 ms ahead, which runs the animations and
			// timers that fall due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try
			{
				// A short real pause as well, so work on other threads can move on between passes.
				// idleFor advances only the looper's clock.
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				// An interrupt fails the wait instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Every view of the given type under root, root included, in depth-first order. Unlike find,
	 * it also walks hidden views.
	 */
	static <T extends View> List<T> all(View root, Class<T> type)
	{
		List<T> l = new ArrayList<>();
		collect(root, type, l);
		return l;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> into)
	{
		if (type.isInstance(v))
			into.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, into);
	}

	/** Taps the Play button of the game's status view. */
	public static void pressPlay(GameActivity game)
	{
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		advanceUntil(() -> game.findViewById(R.id.play_game_button) != null);
		game.findViewById(R.id.play_game_button).performClick();
	}

	/** Touches the cake piece of the category at index 0..2 (bottom, left, right) in its middle. */
	public static void chooseCategory(GameActivity game, int index)
	{
		// The cake shows only after Play. The first CakeContainer found is the one used.
		advanceUntil(() -> !all(game.getWindow().getDecorView(), CakeContainer.class).isEmpty());
		CakeContainer cake = all(game.getWindow().getDecorView(), CakeContainer.class).get(0);
		// A width of zero means the cake is not laid out yet, so the location and middle point
		// below would be wrong.
		advanceUntil(() -> cake.getWidth() > 0);
		CakePiece piece = index == 0 ? cake.bottomCake : index == 1 ? cake.leftCake : cake.rightCake;
		int[] at = new int[2];
		piece.getLocationOnScreen(at);
		// Middle of the piece in screen coordinates. A piece at (100, 400) that is 200 by 120 is
		// touched at (200, 460).
		float x = at[0] + piece.getWidth() / 2f, y = at[1] + piece.getHeight() / 2f;
		// A down and then an up at the same point, 10 ms apart by event time, so the piece gets a
		// whole tap.
		piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		piece.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	static AnswerQuestionView answerView(GameActivity game)
	{
		advanceUntil(() -> game.getAnsView() != null);
		return game.getAnsView();
	}

	/** The card being played: the topmost visible one. */
	static QuestionCard currentCard(AnswerQuestionView ans)
	{
		// A card later in traversal order is taken to lie on top, so the last visible one wins.
		// Null if none is visible.
		QuestionCard top = null;
		for (QuestionCard c : all(ans, QuestionCard.class))
			if (c.getVisibility() == View.VISIBLE)
				top = c;
		return top;
	}

	/** Waits until the current question's four alternatives are up and the card has turned. */
	static List<AlternativeButton> alternatives(AnswerQuestionView ans)
	{
		// An alternative that still has an animation attached is still coming in and doesn't
		// count.
		advanceUntil(() -> all(ans, AlternativeButton.class).stream().filter(b -> b.getVisibility() == View.VISIBLE
				&& b.getAnimation() == null).count() == 4);
		// 600 ms more of looper time once the buttons settle, which is 12 passes of 50 ms.
		idle(600);
		return all(ans, AlternativeButton.class);
	}

	/** Taps the back of the first card to turn it. */
	static void turnFirstCard(AnswerQuestionView ans)
	{
		// The card's first child is tapped only once it has a click listener, so the tap can't
		// fall on nothing.
		advanceUntil(() -> currentCard(ans) != null && currentCard(ans).getChildAt(0).hasOnClickListeners());
		currentCard(ans).getChildAt(0).performClick();
	}

	/** Taps the alternative that is right (or a wrong one). */
	static AlternativeButton tap(AnswerQuestionView ans, boolean right)
	{
		// The first alternative whose correctness matches is tapped. If no alternative matches,
		// the test fails.
		for (AlternativeButton b : alternatives(ans))
			if (b.getAlternative().isCorrectAnswer() == right)
			{
				b.getAlternativeBackgroundView().performClick();
				return b;
			}
		throw new AssertionError();
	}

	/** Taps the answered card away; the next one turns by itself. */
	static void flyCardOut(AnswerQuestionView ans)
	{
		QuestionCard card = currentCard(ans);
		View front = card.getCurrentView();
		front.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		front.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Plays the three questions of the round on the screen, tapping right or wrong as given; returns their texts. */
	public static List<String> answerRound(GameActivity game, boolean... right)
	{
		AnswerQuestionView ans = answerView(game);
		turnFirstCard(ans);
		List<String> questions = new ArrayList<>();
		// One card per boolean. The count is not checked against the round's length.
		for (boolean r : right)
		{
			tap(ans, r);
			// The question text is read after the tap and before the card is sent away, while the
			// answered card is still current.
			questions.add(((TextView) currentCard(ans).getCurrentView().findViewById(52521)).getText().toString());
			// Lets the answer settle for 300 ms of looper time before the card is touched.
			idle(300);
			flyCardOut(ans);
		}
		return questions;
	}

	/** A new named-opponent game, opened from the first player's game table: {me, opponent} names. */
	public static GameActivity newGame(String[] names)
	{
		// Fresh names on every call. The caller's array receives them: [0] the player, [1] the
		// opponent.
		names[1] = QkTestHost.uniqueName("bo");
		names[0] = QkTestHost.uniqueName("al");
		// The opponent signs up first. The later sign-up leaves the player as the current user on
		// the table that startGame starts from.
		QkTestHost.signUp(names[1], PWD);
		GameTableActivity table = startGame(QkTestHost.signUp(names[0], PWD), names[0], names[1]);
		// The game's row on the player's table shows the opponent's name.
		GameActivity game = openGame(table, names[1]);
		advanceUntil(() -> game.findViewById(R.id.play_game_button) != null);
		return game;
	}

	/** The status view is back after a round: its Play button shows the text. */
	public static void waitForStatus(GameActivity game, String text)
	{
		try
		{
			advanceUntil(() -> game.findViewById(R.id.play_game_button) != null
					&& QkTestHost.screenTexts(game).contains(text));
		}
		catch (AssertionError e)
		{
			// On timeout, the failure lists the texts of every window.
			throw new AssertionError("no " + text + " in:\n" + QkTestHost.windowTexts());
		}
	}

	static void idle(long ms)
	{
		// Rounds up to whole 50 ms steps. idle(120) runs 150 ms, and idle(0) runs nothing.
		for (long t = 0; t < ms; t += 50)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Waits for a visible text in any window, and taps it (or the clickable view around it). */
	public static void tapText(String text)
	{
		try
		{
			// Dialogs and popups are windows of their own, so every window is searched.
			advanceUntil(() -> QkTestHost.windows().stream().anyMatch(w -> find(w, text) != null));
		}
		catch (AssertionError e)
		{
			throw new AssertionError("no " + text + " in:\n" + QkTestHost.windowTexts());
		}
		View v = null;
		List<View> ws = QkTestHost.windows();
		// Searched from the last window listed back to the first, so a match in a later window
		// wins over the same text in an earlier one.
		for (int i = ws.size() - 1; i >= 0 && v == null; i--)
			v = find(ws.get(i), text);
		// Climbs to the first clickable ancestor. If there is none, the outermost view reached is
		// clicked.
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}
}
