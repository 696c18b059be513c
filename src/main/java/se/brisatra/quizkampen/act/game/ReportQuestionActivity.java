/*
 * Shows one stored question for reporting and sends the user's report to the server. onCreate
 * reads a user id, question id and question type from the launching intent's extras, loads both
 * records through DatabaseHandler, and fills the layout with the category, question text, an
 * optional image and four alternatives coloured by correctness. The report button routes to
 * onClick, which reads a free-text comment and four error checkboxes and enqueues an asynchronous
 * report through QkApiWrapper. The activity finishes only from the error-dialog path of that
 * callback.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class ReportQuestionActivity extends QkBackgroundActivity implements View.OnClickListener {

	private DatabaseHandler dbHandler;
	private QkQuestion question;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHandler = new DatabaseHandler(this);
		// The starting intent must carry extras, or getExtras() returns null here; a missing id
		// key reads as the default 0.
		long userid = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		long questionid = getIntent().getExtras().getLong(DatabaseHandler.KEY_QUESTION_ID);
		int questionType = getIntent().getExtras().getInt(DatabaseHandler.KEY_QUESTION_TYPE);
		user = dbHandler.getUser(userid);
		// The stored type is passed along so the database handler can pick which question kind to
		// load.
		question = dbHandler.getQuestion(questionid, questionType);
		// Set layout
		this.setContentView(R.layout.report_question);

		CustomFontTextView questionCategory = (CustomFontTextView) this.findViewById(R.id.questionCategory);
		TextView questionText = (TextView) this.findViewById(R.id.questionText);

		View rectangleQuestion1 = this.findViewById(R.id.rectangle_question1);
		TextView answerQuestion1 = (TextView) this.findViewById(R.id.answer_question1);

		View rectangleQuestion2 = this.findViewById(R.id.rectangle_question2);
		TextView answerQuestion2 = (TextView) this.findViewById(R.id.answer_question2);

		View rectangleQuestion3 = this.findViewById(R.id.rectangle_question3);
		TextView answerQuestion3 = (TextView) this.findViewById(R.id.answer_question3);

		View rectangleQuestion4 = this.findViewById(R.id.rectangle_question4);
		TextView answerQuestion4 = (TextView) this.findViewById(R.id.answer_question4);

		questionCategory.setText(question.getCategory().getName(getContext()));
		questionText.setText(question.getQuestion());

		// Type 1 is handled as an image question, so the object is cast to QkImageQuestion below.
		if (question.getType() == 1) {
			ImageView imageView = (ImageView) this.findViewById(R.id.imageView);
			ImageLoader imageLoader = ImageCacheHelper.getImageLoader(getContext());
			
			//20 % of the screenheight
			final int height = (int) (screenHeight * 0.2f);
			
			// Loading is asynchronous, so the listener runs after onCreate has returned; a failed
			// or cancelled load leaves the view without an image and adds no caption.
			imageLoader.displayImage(((QkImageQuestion) question).getUrl(), imageView, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					((ImageView) view).setImageBitmap(loadedImage);
					String copyRightText = null;
					QkImageQuestion imageQuestion = (QkImageQuestion) question;
					if (imageQuestion.isLogoImage()) {
						copyRightText = imageQuestion.getCopyright();
					} else {
						String copyRight = imageQuestion.getCopyright();
						if (copyRight != null && !copyRight.isEmpty()) {
							String photoCreditText = ReportQuestionActivity.this
									.getString(R.string.photo_credit);
							copyRightText = String.format("%s %s", photoCreditText, copyRight);
						}
					}
					// Measures the image view with unspecified size specs before the caption is
					// built into the image wrapper.
					view.measure(0, 0);
					QuestionCardFactory.createImageQuestionCopyright(ReportQuestionActivity.this, (ViewGroup) ReportQuestionActivity.this.findViewById(R.id.report_question_image_wrapper), height,
							copyRightText);

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});

			// Height and visibility are set right away, independent of whether the download later
			// succeeds.
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			lp.height = height;
			imageView.setVisibility(View.VISIBLE);
			imageView.setLayoutParams(lp);
		}

		// Colour the different alternatives to red/green depending on answer
		Resources res = getResources();
		Drawable rectangleGreenDrawable = res.getDrawable(R.drawable.report_question_rectangle_green);
		Drawable rectangleRedDrawable = res.getDrawable(R.drawable.report_question_rectangle_red);

		// The four rectangles are coloured by whether each alternative is the correct one, not by
		// what the user chose; the question must have at least four alternatives.
		Boolean isAnsweredCorrectly = ((Alternative) question.getAlternatives().get(0)).isCorrectAnswer();

		// Answers in greens
		if (isAnsweredCorrectly) {
			rectangleQuestion1.setBackgroundDrawable(rectangleGreenDrawable);
		} else {
			rectangleQuestion1.setBackgroundDrawable(rectangleRedDrawable);
		}

		isAnsweredCorrectly = ((Alternative) question.getAlternatives().get(1)).isCorrectAnswer();

		// Answers in greens
		if (isAnsweredCorrectly) {
			rectangleQuestion2.setBackgroundDrawable(rectangleGreenDrawable);
		} else {
			rectangleQuestion2.setBackgroundDrawable(rectangleRedDrawable);
		}

		isAnsweredCorrectly = ((Alternative) question.getAlternatives().get(2)).isCorrectAnswer();

		// Answers in greens
		if (isAnsweredCorrectly) {
			rectangleQuestion3.setBackgroundDrawable(rectangleGreenDrawable);
		} else {
			rectangleQuestion3.setBackgroundDrawable(rectangleRedDrawable);
		}

		isAnsweredCorrectly = ((Alternative) question.getAlternatives().get(3)).isCorrectAnswer();

		// Answers in greens
		if (isAnsweredCorrectly) {
			rectangleQuestion4.setBackgroundDrawable(rectangleGreenDrawable);
		} else {
			rectangleQuestion4.setBackgroundDrawable(rectangleRedDrawable);
		}

		// Texts are read through getAlternativ while the colours above come from getAlternatives,
		// so both must list alternatives in the same order.
		answerQuestion1.setText(question.getAlternativ(0).getAlternative());
		answerQuestion2.setText(question.getAlternativ(1).getAlternative());
		answerQuestion3.setText(question.getAlternativ(2).getAlternative());
		answerQuestion4.setText(question.getAlternativ(3).getAlternative());

		AutoFitButton reportQuestionBtn = (AutoFitButton) findViewById(R.id.reportQuestionButton);
		reportQuestionBtn.setOnClickListener(this);
	}

	/**
	 * Returns the activity itself, giving code in this class a getContext() call like the one
	 * views provide.
	 */
	private Activity getContext() {
		return this;
	}

	@Override
	public void onClick(View v) {
		// Report the question to server
		EditText commentView = (EditText) this.findViewById(R.id.questionComment);
		// Captured as a final value so the asynchronous callback sees the comment as it was at the
		// click.
		final String comment = commentView.getText().toString();

		// Kept final so the callback can re-read their checked state when it runs, not at the
		// click.
		final CheckBox factualErrorCheckbox = (CheckBox) this.findViewById(R.id.factualErrorCheckbox);
		final CheckBox spellingErrorCheckbox = (CheckBox) this.findViewById(R.id.spellingErrorCheckbox);
		final CheckBox categoryErrorCheckbox = (CheckBox) this.findViewById(R.id.categoryErrorCheckbox);
		final CheckBox inappropriateErrorCheckbox = (CheckBox) this.findViewById(R.id.inappropriateErrorCheckbox);

		boolean factualError = factualErrorCheckbox.isChecked();
		boolean spellingError = spellingErrorCheckbox.isChecked();
		boolean categoryError = categoryErrorCheckbox.isChecked();
		boolean inappropriateError = inappropriateErrorCheckbox.isChecked();

		QkApiWrapper api = QkApiWrapper.getInstance(this);
		// enqueue returns immediately; the callback's methods run once the server responds or
		// fails.
		api.reportQuestion(question, user, comment, factualError, spellingError, categoryError, inappropriateError).enqueue(new QkErrorTriggersDialogCallback(this) {

			@Override
			protected void onApiSuccess(JSONObject responseBody) {
				
			}

			@Override
			protected void onErrorDialogDismissed() {
				// The checkboxes are read again when the error dialog closes, while the comment is
				// the captured one; the activity closes only if the report had at least one
				// checked box or a non-empty comment.
				if(factualErrorCheckbox.isChecked() || spellingErrorCheckbox.isChecked() || categoryErrorCheckbox.isChecked() || inappropriateErrorCheckbox.isChecked() || !TextUtils.isEmpty(comment)){
					ReportQuestionActivity.this.finish();
				}
			}

		});

	}

}
