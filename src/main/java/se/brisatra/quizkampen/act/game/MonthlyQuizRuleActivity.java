/*
 * Shows the rules of one monthly quiz, loaded by the id in the intent. It fills a title, an expiry
 * line (hidden once the quiz is finished) and four numbered rules from string resources. The OK
 * button either opens the game once, the first time the rules are shown, or simply closes.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

public class MonthlyQuizRuleActivity extends QkBackgroundActivity {

	/**
	 * These tags locate the number and text views inside each inflated rule element.
	 */
	private static final String TAG_QUIZ_RULE_DESC = "quizruledescription";
	private static final String TAG_QUIZ_RULE_INDEX = "quizruleindex";

	/**
	 * The quiz id read from this extra is also passed to GameActivity as the game id.
	 */
	public static final String INTENT_KEY_QUIZ_ID = "quiz_id";

	private ViewGroup mQuizRuleContainer;
	private TextView mQuizTitle;
	private TextView mQuizExpires;
	private QkMonthlyQuiz mMonthlyQuiz;

	private long mGameId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monthly_quiz_rule);

		// If the extra is missing, the id defaults to 0.
		mGameId = getIntent().getLongExtra(INTENT_KEY_QUIZ_ID, 0L);
		mMonthlyQuiz = QkMonthlyQuiz.getSingle(this, mGameId);

		mQuizRuleContainer = (ViewGroup) findViewById(R.id.quizrulecontainer);
		mQuizTitle = (TextView) findViewById(R.id.quiztitle);
		mQuizExpires = (TextView) findViewById(R.id.quizexpires);

		mQuizTitle.setText(String.format(getString(R.string.monthly_quiz_rules_for), mMonthlyQuiz.getName()));

		if (mMonthlyQuiz.getGameState() == GameState.FINISHED) {
			mQuizExpires.setVisibility(View.GONE);
		} else {
			mQuizExpires.setText(String.format(getString(R.string.monthly_quiz_expires_in_rules), mMonthlyQuiz.getTimeUntilExpire(this)));
		}

		// Rules come from resources looked up by name, monthly_quiz_rules_1 to
		// monthly_quiz_rules_4. Adding a rule needs both a new string and a higher loop bound.
		for (int i = 0; i < 4; i++) {
			View element = getLayoutInflater().inflate(R.layout.monthly_quiz_rule_element, mQuizRuleContainer, false);
			String res = getString(
					getResources().getIdentifier("monthly_quiz_rules_" + (i + 1), "string", getPackageName()));

			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

			// Only the fourth rule has a placeholder. It is filled with the upper end of the
			// quiz's published date range, formatted as yyyy-MM-dd.
			if (i == 3) {
				res = String.format(res, sdf.format(mMonthlyQuiz.getPublishedDaterange().getUpper()));
			}

			((TextView) element.findViewWithTag(TAG_QUIZ_RULE_INDEX)).setText(String.format(Locale.getDefault(), "%d", i + 1));
			((TextView) element.findViewWithTag(TAG_QUIZ_RULE_DESC)).setText(res);

			// Each rule is inserted ahead of the same final child, so the rules keep their 1 to 4
			// order above it.
			mQuizRuleContainer.addView(element, mQuizRuleContainer.getChildCount() - 1); // Insert before the last child.
		}
	}

	/**
	 * While the show-rules setting is on, this clears it and opens GameActivity. The intent
	 * carries the game id, the game type QkMonthlyQuiz and the user id copied from this intent (0
	 * if missing). Afterwards the screen never opens the game itself again and only closes.
	 */
	public void onOkClick(@NonNull View view) {
		if (QkSettingsHelper.shouldShowMonthlyQuizRules(this)) {
			QkSettingsHelper.setShouldShowMonthlyQuizRules(this, false);
			Intent gameIntent = new Intent(this, GameActivity.class);
			gameIntent.putExtra(DatabaseHandler.KEY_GAME_ID, mGameId);
			gameIntent.putExtra("game_type", QkMonthlyQuiz.class);
			gameIntent.putExtra(DatabaseHandler.KEY_USER_ID, getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0L));
			startActivity(gameIntent);
			finish();
		} else {
			finish();
		}
	}
}
