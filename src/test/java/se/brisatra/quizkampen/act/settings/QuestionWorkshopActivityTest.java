/*
 * Robolectric tests that drive the question workshop screens against a test server started before
 * each test. The first test has a new user fill in and submit an image question through the form,
 * find it under the submitted tab of their stats, and then has a second user rate every queued
 * question until the rate-more popup shows, checking the new question was among them. The second
 * test writes a question through the API, has a rater skip forward to it, give it one star and
 * report it as "Spelling", then reads the author's unrated list to check the complaint arrived.
 * Private helpers open the workshop for a fresh user, fill text fields, read a tab's state and
 * answer and rate a question.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import se.brisatra.quizkampen.QkRemotePlayer;
import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.tutorial.TutorialSeenStore;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionWorkshopActivityTest
{
	@Before
	public void startServer()
	{
		QkTestHost.startServer();
	}

	/**
	 * Gets a new user at the game table for the prefix, then walks settings to the workshop by
	 * clicking menu texts. Each nextActivity picks up the activity the previous click started.
	 */
	private static QuestionWorkshopActivity workshop(String prefix)
	{
		GameTableActivity table = QkTestHost.newUserAtGameTable(prefix);
		QkTestHost.click(table, table.getString(R.string.settings_desc));
		SettingsActivity settings = QkTestHost.nextActivity(table, SettingsActivity.class);
		QkTestHost.click(settings, settings.getString(R.string.menu_question_workshop));
		return QkTestHost.nextActivity(settings, QuestionWorkshopActivity.class);
	}

	private static void set(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void aWrittenImageQuestionIsListedForItsAuthorAndRatedByAnother() throws Exception
	{
		QuestionWorkshopActivity author = workshop("wa");
		QkTestHost.click(author, author.getString(R.string.menu_write_questions));
		WriteImageQuestionActivity write = QkTestHost.nextActivity(author, WriteImageQuestionActivity.class);
		Spinner categories = write.findViewById(R.id.wiqCategorySpinner);
		// The spinner fills after a server reply, and setSelection(1) below needs a second entry.
		QkTestHost.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 1);
		// The nanoTime suffix (0 to 99999) keeps this text apart from questions earlier runs left
		// on the server. Finding it later therefore shows this run's submission.
		String question = "What is shown in picture " + System.nanoTime() % 100000 + "?";
		set(write, R.id.wiqQuestionEditText, question);
		set(write, R.id.wiqCorrectEditText, "A square");
		set(write, R.id.wiqWrongEditText1, "A circle");
		set(write, R.id.wiqWrongEditText2, "A star");
		set(write, R.id.wiqWrongEditText3, "A line");
		categories.setSelection(1);
		((CheckBox) write.findViewById(R.id.wiqTermsCheckBox)).setChecked(true);

		write.findViewById(R.id.wiqChooseImageButton).performClick();
		// The button starts a picker for a result, and its intent is kept so it can be answered
		// below. The next call takes the same start off the plain started-activity queue.
		Intent chooser = shadowOf(write).getNextStartedActivityForResult().intent;
		shadowOf(write).getNextStartedActivity();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40×30 PNG is enough as a picture. It is registered on the shadow resolver at a
		// content URI, so the activity can open it as it would a picked image.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri picture = Uri.parse("content://test.pictures/square.png");
		shadowOf(write.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(write).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
		write.findViewById(R.id.wiqSubmitButton).performClick();
		// The form clears its question field after a submission succeeds, so an empty field marks
		// the send as done.
		QkTestHost.waitFor(() -> ((TextView) write.findViewById(R.id.wiqQuestionEditText)).getText().length() == 0);

		QkTestHost.click(author, author.getString(R.string.workshop_stats_title));
		CqmMyQuestionStatsActivity mine = QkTestHost.nextActivity(author, CqmMyQuestionStatsActivity.class);
		assertTrue(tabActive(mine, R.string.workshop_stats_tab_approved)); // the list it opens with
		// A fresh question has not been approved yet, so the submitted tab has to be chosen. Both
		// tabs are then checked to show that exactly one is active.
		QkTestHost.click(mine, mine.getString(R.string.workshop_stats_tab_submitted));
		assertTrue(tabActive(mine, R.string.workshop_stats_tab_submitted));
		assertFalse(tabActive(mine, R.string.workshop_stats_tab_approved));
		// The list fills asynchronously, so its drawn texts are polled.
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(mine).contains(question));

		QuestionWorkshopActivity rater = workshop("wr");
		QkTestHost.click(rater, rater.getString(R.string.screens_workshop_review));
		// The popup that ends the review queue is a private field, read by reflection. Once it
		// shows, no questions are left.
		java.lang.reflect.Field popup = QuestionWorkshopActivity.class.getDeclaredField("mRateMorePopup");
		popup.setAccessible(true);
		View done = (View) popup.get(rater);
		boolean seen = false;
		while (!done.isShown()) // through every question waiting to be rated, however many earlier tests left
		{
			// After a send, either the next question's send button or the popup can appear, so
			// each round waits for whichever comes first.
			QkTestHost.waitFor(() -> rater.findViewById(R.id.reviewSendButton).isShown() || done.isShown());
			if (done.isShown())
				break;
			String shown = answerAndRate(rater, 4);
			// The question may sit anywhere in the queue. A match is only remembered here, and the
			// loop still rates to the end.
			seen |= shown.equals(question);
			rater.findViewById(R.id.reviewSendButton).performClick();
			// Waiting for the shown text to change keeps the next round from rating the same
			// question twice.
			QkTestHost.waitFor(() -> done.isShown() || !shown(rater).equals(shown));
		}
		assertTrue(seen);
	}

	/** A low rating's report lists the server's complaint types; the one checked goes with the vote to the server. */
	@Test
	public void aReportedComplaintReachesTheServerWithTheVote() throws Exception
	{
		QkRemotePlayer author = new QkRemotePlayer("wc");
		// The first key of the server's categories object serves as the category id. Any category
		// will do.
		String cat = author.call("web/categories").optJSONObject("categories").keys().next();
		String question = "Which of these is round " + System.nanoTime() % 100000 + "?";
		// The question is written straight through the server API, so only the rating side runs
		// through the UI.
		author.call("web/write_question", "question", question, "correct", "A ball", "wrong1", "A box",
				"wrong2", "A brick", "wrong3", "A book", "cat_id", cat);

		QuestionWorkshopActivity rater = workshop("wv");
		// the rating tutorial's arrow pulses without end; this host can't run the clock past it (the report needs that)
		TutorialSeenStore.setTutorialSeen(rater, TutorialView.TUTORIAL_ID_CQM_REVIEW_1);
		QkTestHost.click(rater, rater.getString(R.string.screens_workshop_review));
		QkTestHost.waitFor(() -> rater.findViewById(R.id.reviewSendButton).isShown());
		while (!shown(rater).equals(question)) // earlier tests' questions come first
		{
			String other = answerAndRate(rater, 4);
			rater.findViewById(R.id.reviewSendButton).performClick();
			QkTestHost.waitFor(() -> !shown(rater).equals(other));
		}
		answerAndRate(rater, 1);
		rater.findViewById(R.id.reviewReportButton).performClick();
		// The report dialog has to lay out before its texts are read.
		QkTestHost.settle();
		String report = QkTestHost.screenTexts(rater);
		// The four labels are expected in this order, one per line, as screenTexts joins them. The
		// whole screen text is the failure message.
		assertTrue(report, report.contains("Wrong answer\nSpelling\nWrong category\nInappropriate\n"));
		QkTestHost.find(rater.getWindow().getDecorView(), "Spelling").performClick(); // a check box: it toggles itself
		QkTestHost.clickIn(rater, rater.getString(R.string.general_ok));
		// After OK, the rater either moves to another question or shows the completion text.
		// Either one means the vote was sent.
		QkTestHost.waitFor(() -> !shown(rater).equals(question) || QkTestHost.windowTexts().contains("REVIEW COMPLETE"));

		org.json.JSONArray mine = author.call("crowdquestions/my_unrated_questions", "page", "1").optJSONArray("questions");
		assertEquals(question, mine.optJSONObject(0).optString("question"));
		// The checked "Spelling" box is expected to reach the server as id "2". It is stored as
		// the text of a JSON array, hence the escaped quotes.
		assertEquals("[\"2\"]", mine.optJSONObject(0).optJSONArray("complaints").optString(0));
	}

	/** Whether the stats screen's tab with this text is drawn as the one whose list is shown. */
	private static boolean tabActive(Activity a, int text)
	{
		// Finds the view showing the tab's label and looks for the app's state_active attribute
		// among its drawable states.
		int[] state = QkTestHost.find(a.getWindow().getDecorView(), a.getString(text)).getDrawableState();
		return java.util.Arrays.stream(state).anyMatch(s -> s == R.attr.state_active);
	}

	private static String shown(QuestionWorkshopActivity rater)
	{
		return ((TextView) rater.findViewById(R.id.reviewQuestionText)).getText().toString();
	}

	/** Answers the shown question with its first button and gives it the stars, as a touch does; returns its text. */
	private static String answerAndRate(QuestionWorkshopActivity rater, int stars) throws Exception
	{
		rater.findViewById(R.id.reviewAnswer0).performClick();
		RatingBar bar = rater.findViewById(R.id.reviewRatingBar);
		// A rating set from code does not count as coming from the user. The bar's private
		// listener is therefore fetched by reflection and called with fromUser true.
		bar.setRating(stars);
		java.lang.reflect.Field listener = RatingBar.class.getDeclaredField("mOnRatingBarChangeListener");
		listener.setAccessible(true);
		((RatingBar.OnRatingBarChangeListener) listener.get(bar)).onRatingChanged(bar, stars, true);
		return shown(rater);
	}
}
