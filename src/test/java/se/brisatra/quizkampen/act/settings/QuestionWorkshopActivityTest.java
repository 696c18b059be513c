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

import se.brisatra.quizkampen.QkTestHost;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;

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
		QkTestHost.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 1);
		String question = "What is shown in picture " + System.nanoTime() % 100000 + "?";
		set(write, R.id.wiqQuestionEditText, question);
		set(write, R.id.wiqCorrectEditText, "A square");
		set(write, R.id.wiqWrongEditText1, "A circle");
		set(write, R.id.wiqWrongEditText2, "A star");
		set(write, R.id.wiqWrongEditText3, "A line");
		categories.setSelection(1);
		((CheckBox) write.findViewById(R.id.wiqTermsCheckBox)).setChecked(true);

		write.findViewById(R.id.wiqChooseImageButton).performClick();
		Intent chooser = shadowOf(write).getNextStartedActivityForResult().intent;
		shadowOf(write).getNextStartedActivity();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri picture = Uri.parse("content://test.pictures/square.png");
		shadowOf(write.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(write).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
		write.findViewById(R.id.wiqSubmitButton).performClick();
		QkTestHost.waitFor(() -> ((TextView) write.findViewById(R.id.wiqQuestionEditText)).getText().length() == 0);

		QkTestHost.click(author, author.getString(R.string.workshop_stats_title));
		CqmMyQuestionStatsActivity mine = QkTestHost.nextActivity(author, CqmMyQuestionStatsActivity.class);
		QkTestHost.click(mine, mine.getString(R.string.workshop_stats_tab_submitted));
		QkTestHost.waitFor(() -> QkTestHost.textsAfterFrame(mine).contains(question));

		QuestionWorkshopActivity rater = workshop("wr");
		QkTestHost.click(rater, rater.getString(R.string.screens_workshop_review));
		java.lang.reflect.Field popup = QuestionWorkshopActivity.class.getDeclaredField("mRateMorePopup");
		popup.setAccessible(true);
		View done = (View) popup.get(rater);
		boolean seen = false;
		for (int i = 0; i < 6 && !done.isShown(); i++)
		{
			QkTestHost.waitFor(() -> rater.findViewById(R.id.reviewSendButton).isShown() || done.isShown());
			if (done.isShown())
				break;
			String shown = ((TextView) rater.findViewById(R.id.reviewQuestionText)).getText().toString();
			seen |= shown.equals(question);
			rater.findViewById(R.id.reviewAnswer0).performClick();
			RatingBar stars = rater.findViewById(R.id.reviewRatingBar);
			stars.setRating(4);
			java.lang.reflect.Field listener = RatingBar.class.getDeclaredField("mOnRatingBarChangeListener");
			listener.setAccessible(true);
			((RatingBar.OnRatingBarChangeListener) listener.get(stars)).onRatingChanged(stars, 4, true);
			rater.findViewById(R.id.reviewSendButton).performClick();
			QkTestHost.waitFor(() -> done.isShown()
					|| !((TextView) rater.findViewById(R.id.reviewQuestionText)).getText().toString().equals(shown));
		}
		assertTrue(seen);
		assertTrue(done.isShown());
	}
}
