/*
 * Drives the question workshop menu and its review flow. Choosing review fetches a batch of
 * questions and then the complaint types, hides the menu and shows the questions one at a time.
 * The player picks an answer, which is timed, then rates it with stars and either sends the vote
 * or files complaints first. Each vote adds its coin reward to a running total and advances; when
 * the batch runs out, a popup shows the total and offers another batch or the menu. Tutorials
 * appear along the way, each only once.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.CqmComplaintPopupView;
import se.brisatra.quizkampen.act.game.CqmRateMorePopupView;
import se.brisatra.quizkampen.act.game.TutorialCqmReview0;
import se.brisatra.quizkampen.act.game.TutorialCqmReview1;
import se.brisatra.quizkampen.act.game.TutorialCqmReview2;
import se.brisatra.quizkampen.act.game.TutorialCqmReview3;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkCqmComplaintData;
import se.brisatra.quizkampen.models.QkCqmQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSeenStore;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * The question workshop: rate other players' questions, write a question, and see the stats of one's own questions.
 */
public class QuestionWorkshopActivity extends QkBackgroundActivity implements View.OnClickListener {
    /**
     * Ratings of 1 or 2 stars count as low and bring up the tutorial that points at the report
     * button; 3 stars and up point at send instead.
     */
    private static final int LOW_RATING = 2;

    private DatabaseHandler dbHandler;
    private User user;

    private ListView mMenu;
    private View mReviewContainer;
    private TextView mCategoryText, mQuestionText;
    /**
     * Four slots hold the correct answer plus three wrong ones; each button's tag holds the index
     * of the answer it shows, with 0 being the correct one.
     */
    private final Button[] mAnswerButtons = new Button[4];
    private RatingBar mRatingBar;
    private View mReportButton, mSendButton;

    private FeoPopupHandler mPopupHandler;
    private CqmComplaintPopupView mComplaintPopup;
    private CqmRateMorePopupView mRateMorePopup;

    /**
     * Questions left in the current batch; showNextQuestion takes them from the front.
     */
    private final ArrayList<QkCqmQuestion> mQuestions = new ArrayList<>();
    private QkCqmQuestion mCurrent;
    /**
     * elapsedRealtime when the question appeared, the start of the answer timer.
     */
    private long mShownAt;
    /**
     * Seconds from showing the question to the answer tap, sent with the vote.
     */
    private float mAnswerTime;
    /**
     * Index of the chosen answer, 0 meaning correct, or -1 until the player answers.
     */
    private int mAnswer = -1;
    /**
     * Coins earned in the current batch, reset when a batch is requested and shown in the
     * rate-more popup.
     */
    private int mCoinsRewarded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QkSettingsHelper.setHasSeenCqm(this);

        dbHandler = new DatabaseHandler(this);
        user = dbHandler.getUser(getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID));

        setContentView(R.layout.activity_question_workshop);

        mMenu = (ListView) findViewById(R.id.workshopMenu);
        mReviewContainer = findViewById(R.id.reviewContainer);
        mCategoryText = (TextView) findViewById(R.id.reviewCategoryText);
        mQuestionText = (TextView) findViewById(R.id.reviewQuestionText);
        mAnswerButtons[0] = (Button) findViewById(R.id.reviewAnswer0);
        mAnswerButtons[1] = (Button) findViewById(R.id.reviewAnswer1);
        mAnswerButtons[2] = (Button) findViewById(R.id.reviewAnswer2);
        mAnswerButtons[3] = (Button) findViewById(R.id.reviewAnswer3);
        mRatingBar = (RatingBar) findViewById(R.id.reviewRatingBar);
        mReportButton = findViewById(R.id.reviewReportButton);
        mSendButton = findViewById(R.id.reviewSendButton);

        for (Button answerButton : mAnswerButtons) {
            answerButton.setOnClickListener(this);
        }
        mReportButton.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        // Only changes made by the player count; programmatic changes such as setRating(0) in
        // showNextQuestion report fromUser false and are ignored.
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    // Fractional ratings are truncated, e.g. 2.5 stars gives 2.
                    onRated((int) rating);
                }
            }
        });

        initMenu();
        initPopups();
    }

    private void initMenu() {
        ArrayList<BasicListData> menu = new ArrayList<>();
        menu.add(new BasicListData(R.drawable.game_completed_stats_button_rate_icon, R.string.screens_workshop_review,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(QuestionWorkshopActivity.this).playSound(QuestionWorkshopActivity.this, 2);
                        loadQuestionsToRate();
                    }
                }, this));
        menu.add(new BasicListData(R.drawable.settings_create_questions_icon, R.string.menu_write_questions,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(QuestionWorkshopActivity.this).playSound(QuestionWorkshopActivity.this, 2);
                        // ProductHelper.getProduct picks the image question writer for one product
                        // and the text writer otherwise; both get the player's id.
                        Intent intent = new Intent(QuestionWorkshopActivity.this,
                                ProductHelper.getProduct(QuestionWorkshopActivity.this) == ProductHelper.PRODUCT_PIXDUEL
                                        ? WriteImageQuestionActivity.class : WriteQuestionActivity.class);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        forceStart(intent);
                    }
                }, this));
        menu.add(new BasicListData(R.drawable.questions_stats_icon_big, R.string.workshop_stats_title,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(QuestionWorkshopActivity.this).playSound(QuestionWorkshopActivity.this, 2);
                        forceStart(new Intent(QuestionWorkshopActivity.this, CqmMyQuestionStatsActivity.class));
                    }
                }, this));

        mMenu.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        mMenu.setAdapter(new BasicListAdapter(this, menu));
    }

    private void initPopups() {
        mPopupHandler = new FeoPopupHandler(this);
        // Both popups are sized to the width of a question card on the current screen.
        int cardWidth = QuestionCardFactory.getCardWidth(screenWidth,
                QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight));

        // Confirming complaints closes the popup and sends the vote, so complaints travel with the
        // rating in one request.
        mComplaintPopup = new CqmComplaintPopupView(this, cardWidth, screenHeight, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupHandler.closePopup();
                sendVote();
            }
        });
        // The first button of the rate-more popup loads another batch, and the second returns to
        // the menu.
        mRateMorePopup = new CqmRateMorePopupView(this, cardWidth, screenHeight, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupHandler.closePopup();
                loadQuestionsToRate();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupHandler.closePopup();
                showMenu();
            }
        });
    }

    /**
     * Resets the coin total and then fetches a batch. Entries that fail to parse are dropped; an
     * empty result shows an info dialog and stays on the menu, otherwise complaint types are
     * loaded before any question appears.
     */
    private void loadQuestionsToRate() {
        mCoinsRewarded = 0;
        QkApiWrapper.getInstance(this).getQuestionsToRate()
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        mQuestions.clear();
                        JSONArray questions = responseBody.optJSONArray("questions");
                        for (int i = 0; questions != null && i < questions.length(); i++) {
                            QkCqmQuestion question = QkCqmQuestion.fromJsonTo(0, questions.optJSONObject(i));
                            if (question != null) {
                                mQuestions.add(question);
                            }
                        }
                        if (mQuestions.isEmpty()) {
                            QkHelper.showCustomOkDialog(QuestionWorkshopActivity.this,
                                    getString(R.string.menu_question_workshop), getString(R.string.workshop_no_rating_available));
                        } else {
                            loadComplaintTypes();
                        }
                    }
                });
    }

    /**
     * Complaint types arrive as an object mapping each type key to its label, and each pair
     * becomes one QkCqmComplaintData. The review view replaces the menu and shows the first
     * question only once the popup has these types.
     */
    private void loadComplaintTypes() {
        QkApiWrapper.getInstance(this).getComplaintTypes()
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        ArrayList<QkCqmComplaintData> complaintTypes = new ArrayList<>();
                        JSONObject types = responseBody.optJSONObject("complaint_types");
                        if (types != null) {
                            Iterator<String> keys = types.keys();
                            while (keys.hasNext()) {
                                String type = keys.next();
                                complaintTypes.add(new QkCqmComplaintData(type, types.optString(type)));
                            }
                        }
                        mComplaintPopup.setComplaintTypes(complaintTypes);

                        mMenu.setVisibility(View.GONE);
                        mReviewContainer.setVisibility(View.VISIBLE);
                        TutorialCqmReview0 tutorial = new TutorialCqmReview0(QuestionWorkshopActivity.this, null, true);
                        // insertTutorial returns false for a tutorial seen before; the question is
                        // shown either way.
                        if (insertTutorial(tutorial, TutorialView.TUTORIAL_ID_CQM_REVIEW_0, null)) {
                            tutorial.step();
                        }
                        showNextQuestion();
                    }
                });
    }

    private void showMenu() {
        mReviewContainer.setVisibility(View.GONE);
        mMenu.setVisibility(View.VISIBLE);
    }

    private void showNextQuestion() {
        // An empty batch means every question got a vote, so the rate-more popup with the coins
        // earned appears instead.
        if (mQuestions.isEmpty()) {
            mRateMorePopup.updateText(mCoinsRewarded);
            mPopupHandler.showPopup(mRateMorePopup);
            return;
        }
        mCurrent = mQuestions.remove(0);
        mAnswer = -1;
        mCategoryText.setText(mCurrent.categoryName);
        mQuestionText.setText(mCurrent.question);

        // Answers are listed with the correct one at index 0 and shown in shuffled order; e.g.
        // order [2,0,3,1] puts wrong2 on the first button with tag 2 and the correct answer on the
        // second button with tag 0.
        List<String> answers = new ArrayList<>();
        Collections.addAll(answers, mCurrent.correct, mCurrent.wrong1, mCurrent.wrong2, mCurrent.wrong3);
        List<Integer> order = new ArrayList<>();
        Collections.addAll(order, 0, 1, 2, 3);
        Collections.shuffle(order);
        for (int i = 0; i < mAnswerButtons.length; i++) {
            mAnswerButtons[i].setText(answers.get(order.get(i)));
            mAnswerButtons[i].setTag(order.get(i));
            mAnswerButtons[i].setEnabled(true);
            mAnswerButtons[i].setSelected(false);
        }
        // Resets the card: the rating is cleared and locked until an answer is picked, report and
        // send stay disabled until a star is given, complaint checkboxes are cleared, and the
        // timer restarts.
        mRatingBar.setRating(0);
        mRatingBar.setIsIndicator(true);
        mReportButton.setEnabled(false);
        mSendButton.setEnabled(false);
        mComplaintPopup.resetCheckbox();
        mShownAt = SystemClock.elapsedRealtime();
    }

    private void onAnswered(Button answerButton) {
        // Milliseconds become seconds as a float, e.g. 3450 ms gives 3.45.
        mAnswerTime = (SystemClock.elapsedRealtime() - mShownAt) / 1000f;
        mAnswer = (Integer) answerButton.getTag();
        // Answering locks all four buttons and marks the one tagged 0, the correct answer, as
        // selected, whichever was picked.
        for (Button button : mAnswerButtons) {
            button.setEnabled(false);
            button.setSelected((Integer) button.getTag() == 0);
        }
        // The rating bar unlocks only now, so a rating always follows an answer.
        mRatingBar.setIsIndicator(false);

        TutorialCqmReview1 tutorial = new TutorialCqmReview1(this);
        if (insertTutorial(tutorial, TutorialView.TUTORIAL_ID_CQM_REVIEW_1, mRatingBar)) {
            tutorial.step();
        }
    }

    private void onRated(int stars) {
        // Zero stars keeps report and send disabled.
        mReportButton.setEnabled(stars > 0);
        mSendButton.setEnabled(stars > 0);
        mComplaintPopup.setRatedText(stars);

        if (stars > 0 && stars <= LOW_RATING) {
            TutorialCqmReview3 tutorial = new TutorialCqmReview3(this, stars, null);
            if (insertTutorial(tutorial, TutorialView.TUTORIAL_ID_CQM_REVIEW_3, mReportButton)) {
                tutorial.step();
            }
        } else if (stars > 0) {
            TutorialCqmReview2 tutorial = new TutorialCqmReview2(this);
            if (insertTutorial(tutorial, TutorialView.TUTORIAL_ID_CQM_REVIEW_2, mSendButton)) {
                tutorial.step();
            }
        }
    }

    /**
     * Shows each workshop tutorial once. Returns true if it was inserted; the caller then starts its steps.
     */
    private boolean insertTutorial(TutorialBubbleView tutorial, int tutorialId, View target) {
        // Seen state is stored per tutorial id and is marked before the tutorial shows, so a
        // tutorial left midway is not shown again.
        if (TutorialSeenStore.getTutorialSeen(this, tutorialId) > 0) {
            return false;
        }
        TutorialSeenStore.setTutorialSeen(this, tutorialId);
        if (target != null) {
            // When a target view is given, it is outlined as a rectangle.
            tutorial.addTargetView(new TutorialTarget(target, TutorialTarget.TargetViewType.RECT, new int[8]));
        }
        tutorial.insert();
        tutorial.show();
        return true;
    }

    private void sendVote() {
        final QkCqmQuestion question = mCurrent;
        // Sends the truncated star count, the answer time in seconds, the chosen answer index and
        // the two complaint lists from the popup.
        QkApiWrapper.getInstance(this).postCqmVote(question.questionId, (int) mRatingBar.getRating(), mAnswerTime, mAnswer,
                mComplaintPopup.getComplaints(true), mComplaintPopup.getComplaints(false))
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // A missing coins_rewarded adds 0; user info is saved only when the
                        // response includes it, and then the next question shows.
                        mCoinsRewarded += responseBody.optInt("coins_rewarded");
                        if (responseBody.optJSONObject(QkGaeJsonHelper.KEY_USER_INFO) != null) {
                            QkGaeJsonHelper.saveUserRequest(QuestionWorkshopActivity.this, responseBody, dbHandler);
                        }
                        showNextQuestion();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        SoundHandler.getInstance(this).playSound(this, 2);

        // The answer buttons, report and send share this listener, so anything other than report
        // or send is an answer button.
        if (v == mReportButton) {
            mPopupHandler.showPopup(mComplaintPopup);
        } else if (v == mSendButton) {
            sendVote();
        } else {
            onAnswered((Button) v);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open popup, then returns from review to the menu, and leaves the
        // screen only from the menu.
        if (mPopupHandler.onBackPressed()) {
            return;
        }
        if (mReviewContainer.getVisibility() == View.VISIBLE) {
            showMenu();
        } else {
            super.onBackPressed();
        }
    }
}
