/*
 * Represents a monthly quiz that is read from server JSON through the Gson field names, stored as
 * one row in an SQLite table, and played through the app's Game interface like a match against a
 * synthetic opponent. Its questions live in a separate table keyed by game_id and are loaded
 * lazily into a cache capped at 18. getRounds groups the 18 questions into six rounds of three and
 * attaches the stored answers by position. The game state is worked out on each call from the
 * clock and the answer count. Static finders filter the stored quizzes by give-up flag, end time
 * and answers.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.MainApplication;
import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.GameStatusHeaderView;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.game.TimedOutAlternative;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.act.stats.AggregatedMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.act.stats.SingleMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.helpers.DateHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * Maps the quiz to the qk_quizzes table of the quizbase database; only fields marked DBField are
 * persisted, so the question list is kept outside this row.
 */
@SQLiteModel.DBTable(dbName = "quizbase",
        dbTable = "qk_quizzes",
        version = 1)
public class QkMonthlyQuiz extends SQLiteModel implements Game {

    @IntDef({STANDARD, NON_STANDARD})
    public @interface QuestionType {}
    private static final int STANDARD = 0;
    private static final int NON_STANDARD = 1;

    /**
     * The primary key is stored as TEXT in the column "id", but getId parses it as an int, so it
     * must hold a numeric string.
     */
    @SerializedName("quiz_id")
    @SQLiteModel.PrimaryKey
    @SQLiteModel.DBField(fieldType = SQLiteFieldType.TEXT, name = "id") private String quizId;
    /**
     * Answers arrive from the server as "your_answers" and are stored as a BLOB; this may be null
     * until getMonthlyQuizAnswers or giveUpCallback creates the container.
     */
    @SerializedName("your_answers")
    @SQLiteModel.DBField(fieldType=SQLiteFieldType.BLOB) private QkMonthlyQuizAnswers answers;
    /**
     * Has no DBField, so it is not saved with this row; getQuestions loads it from the question
     * table and caches it here.
     */
    @SerializedName("questions") private ArrayList<QkMonthlyQuizQuestion> questions;
    /**
     * Local flag only: set by clear(), read by getAllUncleared, and never part of the JSON
     * mapping.
     */
    @SQLiteModel.DBField(fieldType=SQLiteFieldType.INTEGER) private boolean isCleared;
    /**
     * Only feeds the name of the synthetic opponent built by getOpponent.
     */
    @SQLiteModel.DBField(fieldType=SQLiteFieldType.TEXT, name = "opponentName") private String opponentName;

    /**
     * Hex colour string passed to Color.parseColor; getColor falls back to a fixed red when it is
     * null.
     */
    @SQLiteModel.DBField(fieldType=SQLiteModel.SQLiteFieldType.TEXT) private String color;
    /**
     * Ranking and player count come from the server and are only used to build the finished-game
     * message.
     */
    @SQLiteModel.DBField(fieldType=SQLiteFieldType.INTEGER) @SerializedName("your_ranking") private long yourRanking;
    @SQLiteModel.DBField(fieldType=SQLiteFieldType.INTEGER) @SerializedName("n_players") private long numberOfPlayers;
    @SQLiteModel.DBField(fieldType=SQLiteModel.SQLiteFieldType.TEXT) @SerializedName("name") private String name;
    /**
     * Its upper bound is the quiz end time used by the finders, getGameState and
     * getTimeUntilExpire, which all dereference it without a null check.
     */
    @SQLiteModel.DBField(fieldType=SQLiteModel.SQLiteFieldType.BLOB) @SerializedName("pub_daterange") private QkMonthlyQuizDateRange publishedDaterange;
    @SQLiteModel.DBField(fieldType=SQLiteFieldType.BLOB) @SerializedName("card_image") private QkMonthlyQuizCardImage cardImage;

    private GameState gameState;

    /**
     * Hands the database cursor to the SQLiteModel constructor.
     */
    public QkMonthlyQuiz(Cursor cursor) {
        super(cursor);
    }
    public QkMonthlyQuiz() {

    }

    /**
     * Returns the stored quiz with the latest end time, leaving out quizzes the user gave up on;
     * questions are not loaded.
     */
    public static QkMonthlyQuiz getLatestQuiz(@NonNull Context context) {
        List<QkMonthlyQuiz> all = getAllWithoutQuestionsUnfiltered(context);

        // Sorts ascending by end time, so for quizzes ending at A and then at a later B the list
        // becomes [A, B] and the last element, B, is the latest.
        Collections.sort(all, new Comparator<QkMonthlyQuiz>() {
            @Override
            public int compare(QkMonthlyQuiz monthlyQuiz, QkMonthlyQuiz otherMonthlyQuiz) {
                return monthlyQuiz.getPublishedDaterange().getUpper().compareTo(otherMonthlyQuiz.getPublishedDaterange().getUpper());
            }
        });

        // Returns null when no quiz is stored, or when every stored quiz was given up.
        return all.size() == 0 ? null : all.get(all.size() - 1);
    }

    /**
     * Gets all quizzes except the ones you gave up on.
     */
    public static List<QkMonthlyQuiz> getAllWithoutQuestionsUnfiltered(@NonNull Context context) {
        // The base lookup can return null; that case falls through to an empty list. Quizzes with
        // no answers object are kept.
        List<QkMonthlyQuiz> all = SQLiteModel.getAll(context, QkMonthlyQuiz.class);
        List<QkMonthlyQuiz> ret = new ArrayList<>();
        if (all != null) {
            for (QkMonthlyQuiz q : all) {
                if (q.getAnswers() == null || !q.getAnswers().didGiveUp()) {
                    ret.add(q);
                }
            }
        }

        return ret;
    }

    /**
     * Only keeps a quiz if it hasn't ended yet _or_ if you actually have some answers for it.
     * Quizzes you gave up on are skipped.
     */
    public static List<QkMonthlyQuiz> getAllWithoutQuestions(@NonNull Context context) {
        List<QkMonthlyQuiz> all = SQLiteModel.getAll(context, QkMonthlyQuiz.class);
        List<QkMonthlyQuiz> ret = new ArrayList<>();
        if (all != null) {
            // A quiz is dropped if it was given up, or if the current time is strictly past its
            // end and it has no recorded answers. For example, an ended quiz with 0 answers is
            // skipped, an ended quiz with 5 answers is kept, and a running quiz with 0 answers is
            // kept.
            for (QkMonthlyQuiz q : all) {
                // You went and gave up
                if (q.getAnswers() != null && q.getAnswers().didGiveUp()) continue;
                // Ended without any answers
                else if (
                        Calendar.getInstance().getTime().compareTo(q.getPublishedDaterange().getUpper()) > 0 &&
                                (q.getAnswers() == null || q.getAnswers().getAnswers() == null || q.getAnswers().getAnswers().size() == 0)) {
                    continue;
                }
                else {
                    ret.add(q);
                }
            }
        }

        return ret;
    }

    /**
     * Gets the ended monthly quizzes that were not fully played
     */
    public static List<QkMonthlyQuiz> getAllUnfinished(@NonNull Context context) {
        List<QkMonthlyQuiz> all = SQLiteModel.getAll(context, QkMonthlyQuiz.class);
        List<QkMonthlyQuiz> ret = new ArrayList<>();
        if (all != null) {
            // Keeps only quizzes that have ended and have fewer than 18 answers, for example an
            // ended quiz with 12 answers. Calling getMonthlyQuizAnswers here creates an empty
            // answers container in memory for quizzes that had none, without saving it.
            for (QkMonthlyQuiz q : all) {
                // You went and gave up
                if (q.getAnswers() != null && q.getAnswers().didGiveUp()) continue;
                // Not ended yet
                else if (Calendar.getInstance().getTime().compareTo(q.getPublishedDaterange().getUpper()) <= 0 ) {
                    // Ending exactly now counts as still running, because the comparison is "<=
                    // 0".
                    continue;
                }
                // Already played 18 questions
                else if (q.getMonthlyQuizAnswers().size() >= 18) {
                    // 18 is the full quiz: six rounds of three questions each.
                    continue;
                }
                else {
                    ret.add(q);
                }
            }
        }

        return ret;
    }

    /**
     * Applies the same filter as getAllWithoutQuestions, then also loads each kept quiz's
     * questions, which costs one extra query per quiz.
     */
    public static List<QkMonthlyQuiz> getAll(@NonNull Context context) {
        List<QkMonthlyQuiz> all = SQLiteModel.getAll(context, QkMonthlyQuiz.class);
        List<QkMonthlyQuiz> ret = new ArrayList<>();
        if (all != null) {
            for (QkMonthlyQuiz q : all) {
                if (q.getAnswers() != null && q.getAnswers().didGiveUp()) continue;
                else if (Calendar.getInstance().getTime().compareTo(q.getPublishedDaterange().getUpper()) > 0 &&
                        (q.getAnswers() == null || q.getAnswers().getAnswers() == null || q.getAnswers().getAnswers().size() == 0)) {
                    continue;
                }
                ret.add(q);
                // The return value is ignored; the call is made so that the quiz's cached question
                // list is filled.
                q.getQuestions(context);
            }
        }

        return ret;
    }

    /**
     * Builds on the getAllWithoutQuestions filter, so given-up quizzes and ended quizzes without
     * answers are already gone; this step then drops the cleared ones.
     */
    public static List<QkMonthlyQuiz> getAllUncleared(@NonNull Context context) {
        List<QkMonthlyQuiz> ret = new ArrayList<>();

        List<QkMonthlyQuiz> allWithoutQuestions = getAllWithoutQuestions(context);

        if (allWithoutQuestions != null) {
            for (QkMonthlyQuiz myMonthlyQuiz : allWithoutQuestions) {
                if (!myMonthlyQuiz.isCleared()) ret.add(myMonthlyQuiz);
            }
        }

        return ret;
    }

    /**
     * Leaves the question cache null, so isHaveQuestions reports false until getQuestions is
     * called.
     */
    public static QkMonthlyQuiz getSingleWithoutQuestions(@NonNull Context context, Object id) {
        return SQLiteModel.getSingle(context, id, QkMonthlyQuiz.class);
    }

    /**
     * Returns null when no row matches the id; otherwise the question cache is filled before the
     * quiz is returned.
     */
    public static QkMonthlyQuiz getSingle(@NonNull Context context, Object id) {
        QkMonthlyQuiz quiz = SQLiteModel.getSingle(context, id, QkMonthlyQuiz.class);

        if (quiz != null) {
            quiz.getQuestions(context);
        }

        return quiz;
    }

    /**
     * May return null; use getMonthlyQuizAnswers when a list that is never null is needed.
     */
    public QkMonthlyQuizAnswers getAnswers() {
        return answers;
    }

    /**
     * Lazily creates both the answers container and its list, so callers can append straight away;
     * these new objects exist only in memory until save runs.
     */
    public ArrayList<QkMonthlyQuizAnswer> getMonthlyQuizAnswers() {
        if (answers == null) {
            answers = new QkMonthlyQuizAnswers();
        }

        if (answers.getAnswers() == null) {
            answers.setAnswers(new ArrayList<QkMonthlyQuizAnswer>());
        }

        return answers.getAnswers();
    }


    /**
     * Answers must be appended in question order, because getRounds pairs the answer at position n
     * with question n.
     */
    void addMonthlyQuizAnswer(QkMonthlyQuizAnswer answer) {
        getMonthlyQuizAnswers().add(answer);
    }

    public String getQuizId() {
        return quizId;
    }

    public QkMonthlyQuizDateRange getPublishedDaterange() {
        return publishedDaterange;
    }

    public String getName() {
        return name;
    }

    public boolean isCleared() {
        return isCleared;
    }

    public void clear() {
        isCleared = true;
    }

    public void setOpponentName(@NonNull String name) {
        opponentName = name;
    }

    public long getNumberOfPlayers() {
        return numberOfPlayers;
    }

    public long getYourRanking() {
        return yourRanking;
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the stored string is not a valid colour.
     */
    public int getColor() {
        return color != null ? Color.parseColor(color) : Color.parseColor("#d70000");
    }

    /**
     * On the first call, loads the questions whose game_id equals getId() and caches them; later
     * calls reuse that cache. On every call it re-links each returned question to this quiz and
     * renumbers it from 0.
     */
    public List<QkMonthlyQuizQuestion> getQuestions(@NonNull Context context) {

        List<QkMonthlyQuizQuestion> ret;

        if (questions == null) {
            // The filter is built by string concatenation; getId yields a parsed int, so the value
            // inserted is numeric.
            questions = new ArrayList<>(SQLiteModel.getCustom(context, "game_id = " + getId(),QkMonthlyQuizQuestion.class));
            ret = questions;
        }
        else {
            ret = questions;
        }
        List<QkMonthlyQuizQuestion> questionsToUse;

        // When there are more than 18 questions, the result is a subList view of the cache;
        // otherwise it is the cached list itself, so changes made through it reach the cache.
        // Questions past the 18th are not renumbered.
        if (ret.size() > 18) questionsToUse = ret.subList(0,18);
        else questionsToUse = questions;

        int i = 0;
        for (QkMonthlyQuizQuestion q : questionsToUse) {
            q.setGame(this);
            q.setIndex(i++);
        }

        return questionsToUse;
    }

    /**
     * Replaces the cache and stamps each question with getId(), so quizId must already be set and
     * numeric; indices are assigned later, by getQuestions.
     */
    public void setQuestions(@NonNull ArrayList<QkMonthlyQuizQuestion> questions) {
        this.questions = questions;

        // Set ids
        for (QkMonthlyQuizQuestion q : questions) {
            q.setGame(this);
            q.setGameId(getId());
        }
    }

    /**
     * Saves this row first, then saves the first 18 questions under this quiz's id. If the cache
     * is empty, they are first reloaded from the database.
     */
    @Override
    public void save(@NonNull Context context) {
        super.save(context);

        List<QkMonthlyQuizQuestion> qs = getQuestions(context);
        for (QkMonthlyQuizQuestion q : qs) {
            q.setGame(this);
            q.setGameId(getId());
            // The flag is read after super.save has run, so it reflects the object state as that
            // call leaves it.
            q.save(context, mObjectState == ObjectState.EXISTING);
        }
    }

    /**
     * Builds a text such as "3 days", "1 day", "4 hours" or "25 minutes" for the time left until
     * the quiz ends.
     */
    public String getTimeUntilExpire(@NonNull Context context) {
        String ret;

        Calendar now = Calendar.getInstance();
        Calendar upper = Calendar.getInstance();

        // Both calendars are set to UTC, so the hour and minute fields compared below come from
        // the same zone.
        now.setTimeZone(TimeZone.getTimeZone("UTC"));
        upper.setTimeZone(TimeZone.getTimeZone("UTC"));

        now.setTime(Calendar.getInstance().getTime());
        upper.setTime(getPublishedDaterange().getUpper());

        // DateHelper decides how many days lie between the two calendars; the switch then picks
        // the unit to display.
        int daysBetween = DateHelper.daysBetween(now, upper);
        switch(daysBetween) {
            case 0:
                // On the same day, only the hour fields are compared. With now at 10:20 and the
                // end at 13:05, hourDiff is 3 and the result is "3 hours"; the minutes are
                // ignored.
                int hourDiff = Math.abs(now.get(Calendar.HOUR_OF_DAY) - upper.get(Calendar.HOUR_OF_DAY));

                // Within the same hour, minutes are used: with now at 10:20 and the end at 10:50,
                // the result is "30 minutes". Any value other than 2 or more, including 0, takes
                // the singular word, and this string is not lowercased.
                if (hourDiff == 0) {
                    int minuteDiff = Math.abs(now.get(Calendar.MINUTE) - upper.get(Calendar.MINUTE));
                    ret = minuteDiff + " " + (minuteDiff > 1 ? context.getString(R.string.general_minutes) : context.getString(R.string.general_minute_long));
                }
                else {
                    ret = hourDiff + " " + (hourDiff > 1 ? context.getString(R.string.general_hours) : context.getString(R.string.general_hour_long)).toLowerCase();
                }

                break;
            case 1:
                ret = daysBetween + " " + (context.getString(R.string.general_day)).toLowerCase();
                break;
            // Covers every day count other than 0 and 1, such as 2 or more, and uses the plural
            // word.
            default:
                ret = daysBetween + " " + (context.getString(R.string.general_days)).toLowerCase();
                break;
        }
        return ret;
    }

    //
    // Game interface
    //


    @Override
    public long getId() {
        // Integer.parseInt throws NumberFormatException when quizId is null or not a number; the
        // int is widened to long.
        return Integer.parseInt(quizId);
    }

    @Override
    public void declineInvitation() {
    }

    /**
     * If the user left through the back button, the current unanswered question times out.
     */
    @Override
    public void onBackPressed(AnswerQuestionView v) {
        // Does nothing without a view, or when the current question is already answered, so an
        // existing answer is never replaced by a time-out.
        if (v == null || v.getCurrentQuestion().getMyAnswer().isAnswered()) {
            return;
        }

        v.setCurrentQuestionAsTimedOut();
        // Saving persists both the quiz row and its questions, so the time-out survives leaving
        // the screen.
        save(v.getContext());
    }

    @Override
    public void giveUpCallback(final Context context, User me, final GiveUpDialogListener listener) {
        // Called only for its side effect: answers is created when missing, so the giveUp call
        // below cannot hit a null.
        getMonthlyQuizAnswers();

        answers.giveUp();
        // Sends the whole answers object, with the give-up mark, to the server under the raw
        // string id.
        QkApiWrapper.getInstance(context).postQuizAnswers(getStringId(), answers).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // Only an Activity context can be finished; with any other context the screen
                // stays open.
                if (context instanceof Activity) {
                    ((Activity)context).finish();
                }
                // The give-up mark is saved locally only after the server accepts it. Once saved,
                // every finder skips this quiz. If the server call fails, the mark stays in memory
                // only.
                QkMonthlyQuiz.this.save(context);
            }

            @Override
            protected void onApiError(JSONObject responseBody) {
                super.onApiError(responseBody);
            }
        });
    }

    @Override
    public void setGameState(GameState state) {
        gameState = state;
    }

    @Override
    public void setHaveSeenFinalResult(boolean haveSeenFinalResult) {
    }

    @Override
    public void setHaveUnreadMessages(boolean haveUnreadMessages) {

    }


    @Override
    public void isImageQuestionDisabled(boolean isDisabled) {
    }

    @Override
    public void setNeedsSyncing(boolean needsSyncing) {

    }

    @Override
    public void updateUnsyncedCoins(long unsyncedDeltaCoins) {

    }

    @Override
    public void setPoints(int points) {
        this.points = points;
    }

    @Override
    public boolean isInSyncstate() {
        return false;
    }

    @Override
    public boolean readyForUpdate() {
        return false;
    }

    @Override
    public boolean shouldChooseCategoryState() {
        return false;
    }


    @Override
    public boolean shouldAlwaysShowStats() {
        return true;
    }


    /**
     * Looks only at the in-memory cache, so a quiz loaded with getSingleWithoutQuestions reports
     * false even when its questions are stored.
     */
    @Override
    public boolean isHaveQuestions() {
        return questions != null && questions.size() > 0;
    }

    @Override
    public boolean isActiveOrPendingGame() {
        return false;
    }

    @Override
    public boolean isActiveGame() {
        return false;
    }

    @Override
    public boolean shouldShowResult() {
        return false;
    }

    @Override
    public boolean opponentGaveUp() {
        return false;
    }

    @Override
    public boolean youGaveUp() {
        return false;
    }

    @Override
    public boolean shouldShowFlagOnStats() {
        return true;
    }

    @Override
    public boolean youTimedOut() {

        return false;
    }

    @Override
    public boolean opponentTimedOut() {
        return false;
    }

    @Override
    public boolean isHaveUnreadMessages() {

        return false;
    }

    @Override
    public boolean isImageQuestionDisabled() {
        return false;
    }

    @Override
    public boolean calculateIsLastMessageMine(Context context, long activeUserId, long opponentUserId) {
        return false;
    }

    @Override
    public boolean gamePrematuerlyEnded() {
        return false;
    }

    @Override
    public boolean isMyTurn() {
        return true;
    }

    @Override
    public boolean shouldShowGameFinishedDialog() {
        // No dialog is shown when nothing has been answered yet or the user gave up.
        if (getAnswers() == null || getAnswers().didGiveUp()) return false;
        // Otherwise, the dialog appears once all 18 answers exist, that is, in the OPPONENT_TURN
        // or FINISHED state.
        return getGameState() != GameState.MY_TURN;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public int getPoints() {
        return 0;
    }

    @Override
    public int getRound() {
        return 0;
    }

    @Override
    public int getElapsedTime() {
        return 0;
    }

    /**
     * Sums over the rounds built by getRounds, so this needs at least 18 questions.
     */
    @Override
    public int getOpponentScore() {
        int total = 0;
        for (QkRound r : getRounds()) {
            total += r.getOpponentScore();
        }

        return total;
    }

    @Override
    public int getMyScore() {
        int total = 0;
        for (QkRound r : getRounds()) {
            total += r.getMyScore();
        }

        return total;
    }

    /**
     * The left footer button is shown only while questions remain to be answered.
     */
    @Override
    public int getGameStatusFooterLeftButtonVisibility() {
        return getGameState() == GameState.MY_TURN ? View.VISIBLE : View.GONE;
    }


    /**
     * Picks the play state while questions remain, and the top-list state once all answers are in.
     */
    @Override
    public int getInGameState() {
        return getGameState() == GameState.MY_TURN ? R.attr.state_play : R.attr.state_top_list;
    }


    /**
     * Six rounds, because getRounds splits 18 questions into groups of three.
     */
    public int getnRounds() {return 6;}

    public void setRound(int round) {
        this.round = round;
    }

    /**
     * The current round is 1-based, and 0 is treated like the first round. getRounds sets it to
     * the answer count divided by 3, and getCurrentRound moves it forward.
     */
    private int round;

    /**
     * Builds the rounds if needed, then returns the stored round without checking whether it is
     * finished. For example, round 0 or 1 gives index 0, and round 3 gives index 2.
     */
    public QkRound justGetCurrentRound() {
        if (rounds == null) {
            getRounds();
        }
        return rounds.get(round == 0 ? 0 : round - 1);
    }

    /**
     * Reads the rounds field directly, so getRounds must have run before this method is called.
     */
    @Override
    public QkRound getCurrentRound() {
        int i = round == 0 ? 0 : round - 1;
        // Scans forward from the stored round to the first unfinished one. If round is 2 and the
        // round at index 1 is finished but the one at index 2 is not, i ends at 2 and round
        // becomes 3.
        for (; i < rounds.size(); ++i) {
            if (!rounds.get(i).isRoundFinished()) break;
        }
        // When all six rounds are finished, the scan ends at 6; this step clamps it to the last
        // round, index 5.
        if (i == getnRounds()) i--;

        // Stores the 1-based number, so the next call starts scanning from here.
        setRound(i + 1);
        return rounds.get(i);
    }

    @Override
    public ArrayList<ArrayList<QkLifeline>> getMyLifelines() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<Integer> getOpponentFreeLifelines() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<Integer> getMyFreeLifelines() {
        return new ArrayList<>();
    }

    /**
     * Built once by getRounds; after that, getRounds returns it as is and does not re-map later
     * answers.
     */
    private ArrayList<QkRound> rounds;

    @Override
    public ArrayList<QkRound> getRounds() {
        if (rounds != null) {
            return rounds;
        }
        rounds = new ArrayList<>();
        List<Question> qs = new ArrayList<>();

        // Loads the questions through the application context when none are cached yet.
        if (questions == null) {
            getQuestions(MainApplication.getApp());
        }

        // subList(0,18) throws IndexOutOfBoundsException when fewer than 18 questions are present.
        for (QkMonthlyQuizQuestion a : questions.subList(0,18)) {
            qs.add(a);
        }

        // Steps through the 18 questions in groups of three; each group's subList view becomes one
        // round.
        for (int i = 0; i < qs.size(); i += 3) {
            ArrayList<QkQuestionSet> sets = new ArrayList<>();
            List<Question> fixQuestions = qs.subList(i, i+3);

            // The round number is 1-based through integer division: i=0 gives 1, i=3 gives 2, and
            // i=15 gives 6.
            int roundNr = (int) Math.floor((i+3)/3);
            for (int k = 0; k < fixQuestions.size(); ++k) {
                Question toAnswer = fixQuestions.get(k);

                ((QkMonthlyQuizQuestion)toAnswer).setRoundIndex(roundNr);
                ((QkMonthlyQuizQuestion)toAnswer).setGame(this);

                // The answer at position i+k belongs to the question at the same position.
                // Questions beyond the answer count are left without an answer.
                if (answers != null && answers.getAnswers() != null && answers.getAnswers().size() > i+k) {
                    QkMonthlyQuizAnswer ans = answers.getAnswers().get(i + k);
                    QkUserAnswer qkans;
                    // The time-out sentinel index becomes a TIMED_OUT answer; any other index is
                    // looked up among the question's alternatives.
                    if (ans.getIndex() == TimedOutAlternative.TIMED_OUT_INDEX) {
                        qkans = new QkUserAnswer(QkUserAnswerState.TIMED_OUT);
                        qkans.setAnswer(new TimedOutAlternative());
                    }
                    else {
                        qkans = new QkUserAnswer(new QuestionAlternative(toAnswer.getAlternativ(ans.getIndex()).getAlternative(), ans.getIndex()));
                    }
                    // Passes the stored elapsed time along with the rebuilt answer.
                    toAnswer.setMyAnswer(qkans, ans.getElapsedTime());
                }

            }

            // Each round holds a single question set, which is also marked as the chosen set,
            // since there is no category choice.
            QkQuestionSet set = new QkQuestionSet(fixQuestions, 0);
            sets.add(set);


            QkRound r = new QkRound(sets);
            r.setRoundNbr(roundNr);
            r.setChosenQuestionSet(set);

            rounds.add(r);
        }

        if (answers != null && answers.getAnswers() != null) {
            // The current round becomes the answer count divided by 3. For example, 7 answers give
            // 2 and 18 answers give 6.
            setRound((int)Math.floor(getAnswers().getAnswers().size() / 3));
        }


        return rounds;
    }

    @Override
    public String getGiveupText(Context context) {
        return context.getString(R.string.monthly_quiz_give_up_message);
    }

    /**
     * The raw quizId, used as the key in the give-up API call.
     */
    @Override
    public String getStringId() {
        return quizId;
    }

    @Override
    public String getElapsedTimeString(Context context) {
        return null;
    }

    @Override
    public String getGameFinishedTitle(Context context) {
        return getGameState() == GameState.FINISHED ? context.getString(R.string.monthly_quiz_quiz_results) : context.getString(R.string.monthly_quiz_quiz_submitted);
    }

    @Override
    public String getGameFinishedMessage(Context context) {
        // The end date is printed as yyyy-MM-dd in the default locale.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        long numberOfPlayers = getNumberOfPlayers();

        // In the FINISHED state, the percentage of players beaten is (players - rank) / (players -
        // 1) * 100, cut down to an int. With 101 players and rank 11, that is 90 / 100 * 100 =
        // "90%". With one player at rank 1, 0f / 0f is NaN, and the int cast gives 0. In any other
        // state, the message gives the ranking and the end date instead.
        return getGameState() == GameState.FINISHED ?
                String.format(context.getString(R.string.monthly_quiz_your_ranking), yourRanking)+"\n\n"+
                        String.format(context.getString(R.string.monthly_quiz_you_beat_percentage_long), ((int)(((float) numberOfPlayers - getYourRanking()) / (numberOfPlayers - 1f) * 100f)+"%"))
                    :
                String.format(context.getString(R.string.monthly_quiz_your_ranking), yourRanking)+"\n\n" + String.format(context.getString(R.string.monthly_quiz_quiz_not_over), df.format(getPublishedDaterange().getUpper()));

    }

    @Override
    public String getGiveupButtonTitle(Context context) {
        return context.getString(R.string.monthly_quiz_give_up_title);
    }

    @Override
    public String getGiveupDialogTitle(Context context) {
        return context.getString(R.string.monthly_quiz_give_up_dialog_title);
    }

    private int points;

    /**
     * Builds the finished-game body as a vertical stack: a well-done text, the status header, the
     * ranking message, an optional points line, and a top-list button.
     */
    @Override
    public View getGameFinishedBody(@NonNull final Context context, boolean isShouldViewReview, boolean shouldBrag, @NonNull GameFinishedDialog gameFinishedDialog, final User me) {
        LinearLayout bodyBase = new LinearLayout(context);

        LinearLayout.LayoutParams bodyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        bodyBase.setOrientation(LinearLayout.VERTICAL);
        bodyBase.setGravity(Gravity.CENTER_HORIZONTAL);
        bodyBase.setLayoutParams(bodyLayoutParams);

        Drawable background = new PaintDrawable(ContextCompat.getColor(context, R.color.custom_popup_default_background));

        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            bodyBase.setBackground(background);
        } else {
            //noinspection deprecation
            bodyBase.setBackgroundDrawable(background);
        }

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int margin = (int)context.getResources().getDimension(R.dimen.qk_top_margin);

        // Buttons are padded by 1.5 times the top margin; a 16 px margin gives 24 px.
        int buttonPadding = (int) (margin * 1.5);

        int rowWidth, rowHeight;

        // Display.getSize needs API 13; older devices read width and height directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            // The row width is 95% of the smaller of 76% of the screen width and 850. On a screen
            // 1080 wide, 0.76 * 1080 = 820.8, and 0.95 * 820.8 = 779. The row height is 20% of the
            // screen height, so 1920 gives 384.
            rowWidth = (int) (0.95* Math.min(0.76f * size.x, 850f));
            rowHeight = (int) (0.2 * size.y);

        } else {
            rowWidth = (int) (0.95* Math.min(0.76f*display.getWidth(), 850f));
            rowHeight = (int) (0.2 * display.getHeight());
        }



        // -- SUCCESS TEXT (Bra jobbat du har vann)
        TextView successText = new TextView(context);
        // The text colour depends on which product build is running.
        successText.setText(R.string.monthly_quiz_well_done);
        successText.setTextColor(ContextCompat.getColor(context,
                ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL ?
                        R.color.miguelStyle1TextColor : R.color.game_finished_dialog_dark_text));
        successText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin += margin;

        bodyBase.addView(successText, layoutParams);

        // -- STATUS HEADER (Avatar&Flaggor)
        View gameStatusHeaderView = new GameStatusHeaderView(context, rowWidth,
                rowHeight, this, me, true);
        // The status header takes exactly one full row.
        layoutParams = new LinearLayout.LayoutParams(rowWidth, rowHeight);
        layoutParams.bottomMargin += margin;

        bodyBase.addView(gameStatusHeaderView, layoutParams);

        // -- RANKING MESSAGE --
        TextView myScore = new TextView(context);

        // Reuses the title-specific message, so the text changes between the FINISHED state and
        // the other states.
        myScore.setText(getGameFinishedMessage(context));
        myScore.setTextColor(ContextCompat.getColor(context,
                ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL ?
                        R.color.miguelStyle1TextColor : R.color.game_finished_dialog_dark_text));
        myScore.setGravity(Gravity.CENTER);
        myScore.setTypeface(FeoGraphicsHelper.getDefaultFont(context));

        layoutParams = new LinearLayout.LayoutParams(rowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        bodyBase.addView(myScore, layoutParams);

        // You got n points

        int pointAmount = getPoints();
        // getPoints returns 0 here, so the branch below that adds the points view is not taken.
        String pointText = context.getString(R.string.point_amount_template, pointAmount);
        FeoAutoFitTextView2 earnedPoints = new FeoAutoFitTextView2(context);

        // Positive amounts get a leading plus sign.
        if (pointAmount > 0) {
            earnedPoints.setText(String.format(Locale.ENGLISH, "+%s", pointText));
        }
        else {
            earnedPoints.setText(pointText);
        }
        earnedPoints.setTextColor(Color.parseColor("#858585"));
        earnedPoints.setGravity(Gravity.CENTER);
        earnedPoints.setMaxLines(1);

        earnedPoints.setTypeface(FeoGraphicsHelper.getDefaultFont(context));

        // The points line is added only for a non-zero amount.
        if (pointAmount != 0) {
            // We only want it when it's relevant
            layoutParams = new LinearLayout.LayoutParams(rowWidth, rowHeight / 6);
            layoutParams.bottomMargin += margin;
            bodyBase.addView(earnedPoints, layoutParams);
        }
        else {
            // This layoutParams object still belongs to the ranking message, so the gap is added
            // below that message instead.
            layoutParams.bottomMargin += margin;
        }

        // LETS BRAG :D

        Drawable blueActionDrawable = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector);

        Drawable bragDrawable = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector);
        int colorOutline = ContextCompat.getColor(context, R.color.popup_title_shadow);

        TextView bragText = new FeoAutoFitTextView2(context);

        bragText.setText(context.getString(R.string.monthly_quiz_share).toUpperCase());
        bragText.setMaxLines(1);
        bragText.setTextColor(Color.WHITE);
        bragText.setShadowLayer(1f,2f,2f, Color.argb(60, Color.red(colorOutline), Color.green(colorOutline), Color.blue(colorOutline)));
        bragText.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        bragText.setGravity(Gravity.CENTER);
        bragText.setClickable(true);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            bragText.setBackground(bragDrawable);
        } else {
            //noinspection deprecation
            bragText.setBackgroundDrawable(bragDrawable);
        }

        bragText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                View view = ((Activity) context).getWindow().getDecorView();

                try {
                    String filePath = FeoGraphicsHelper.saveViewAsImage(view, context, (int) view.getX(), view.getHeight());

                    Intent bragIntent = new Intent(context, BragActivity.class);
                    bragIntent.putExtra("KEY_SCREENSHOT", filePath);
                    bragIntent.putExtra(BragActivity.KEY_BRAG_MODE, BragActivity.BRAG_MODE_SHARE_COMPLETED_GAME);

                    context.startActivity(bragIntent);
                } catch (NullPointerException e) {
                    Log.e(GameActivity.class.getName(), "brag()", e);
                }

            }
        });

        // -- TOP LIST
        final LinearLayout playBase = new LinearLayout(context);

        // A clickable container with the blue selector, holding a label and an icon in a 3:1 width
        // split set by the weights below.
        playBase.setClickable(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            playBase.setBackground(blueActionDrawable);
        } else {
            //noinspection deprecation
            playBase.setBackgroundDrawable(blueActionDrawable);
        }

        playBase.setPadding(buttonPadding, playBase.getPaddingTop(), buttonPadding / 2, playBase.getPaddingBottom());

        ImageView arrow = new ImageView(context);
        FeoAutoFitTextView2 playAgainButton = new FeoAutoFitTextView2(context);

        LinearLayout.LayoutParams playAgainParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        playAgainParams.weight = 3;

        playBase.addView(playAgainButton, playAgainParams);

        playAgainButton.setMaxLines(1);
        // setMarginEnd, which respects right-to-left layouts, needs API 17; older devices use
        // rightMargin.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((LinearLayout.LayoutParams) playAgainButton.getLayoutParams()).setMarginEnd(buttonPadding / 2);
        } else {
            ((LinearLayout.LayoutParams) playAgainButton.getLayoutParams()).rightMargin = buttonPadding / 2;
        }

        playAgainButton.setGravity(Gravity.CENTER);
        playAgainButton.setTextColor(Color.WHITE);
        playAgainButton.setPadding(playAgainButton.getPaddingLeft(), playAgainButton.getPaddingTop() + buttonPadding, playAgainButton.getPaddingRight(), playAgainButton.getPaddingBottom() + buttonPadding);

        playAgainButton.setShadowLayer(1f,2f,2f, Color.argb(60, Color.red(colorOutline), Color.green(colorOutline), Color.blue(colorOutline)));
        playAgainButton.setText(context.getString(R.string.monthly_quiz_top_list).toUpperCase());


        Drawable playAgainDrawable = ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_stats_icon);

        arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);



        // Only the label inside the container reacts to clicks.
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    private ProgressDialog dialog;

                    // The progress dialog is created before the background work starts, and
                    // onPostExecute dismisses it.
                    protected void onPreExecute() {
                        dialog = FeoGraphicsHelper.showDismissableProgressDialog((Activity) context);
                    }

                    protected Void doInBackground(Void... params) {
                        // The newest stored quiz, leaving out given-up ones, decides which top
                        // list opens. If this quiz is the newest, the event is logged and the
                        // aggregated list opens with the quiz id and the user id. Otherwise, the
                        // single-quiz list opens in its friends view.
                        QkMonthlyQuiz latest = getLatestQuiz(context);

                        // Its the latest.. lets query for it
                        if (latest != null && latest.getId() == QkMonthlyQuiz.this.getId()) {
                            // Facebook Logger

                            Bundle logBundle  = new Bundle();

                            logBundle.putString("from", "game_finished_dialog");
                            logBundle.putLong("user_id", me.getId());

                            FacebookLoggerDelegateProvider
                                    .newLogger(context)
                                    .logEvent("EVENT_ENTER_MONTHLY_QUIZ_STATS", logBundle);

                            Intent intent = new Intent(context, AggregatedMonthlyQuizTopListActivity.class);

                            intent.putExtra("quiz_id", QkMonthlyQuiz.this.getId());
                            intent.putExtra(DatabaseHandler.KEY_USER_ID, me.getId());
                            context.startActivity(intent);
                        }
                        else {

                            Intent intent = new Intent(context, SingleMonthlyQuizTopListActivity.class);
                            intent.putExtra("quiz_id", QkMonthlyQuiz.this.getId());
                            intent.putExtra(SingleMonthlyQuizTopListActivity.INTENT_KEY_VIEW, SingleMonthlyQuizTopListActivity.VIEW_FRIENDS);
                            context.startActivity(intent);

                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // The dialog is dismissed only if it was created and is still showing.
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                    }
                };

                task.execute();

            }
        });



        arrow.setImageDrawable(playAgainDrawable);

        LinearLayout.LayoutParams playNewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        playNewParams.weight = 1;

        playBase.addView(arrow, playNewParams);
        // The button is 85% of the row width and half the row height.
        layoutParams = new LinearLayout.LayoutParams((int) (rowWidth * 0.85), rowHeight / 2);
        layoutParams.bottomMargin += margin;
        bodyBase.addView(playBase, layoutParams);

        return bodyBase;
    }

    @Override
    public User getOpponent() {
        // A new opponent is built on each call, with id 0 and the stored name, and it reports
        // itself as non-human with a photo avatar.
        User u = new User(0, opponentName, "", "") {
            @Override
            public boolean isNotHuman() {
                return true;
            }

            @Override
            public boolean hasPhotoAvatar() {
                return true;
            }
        };

        return u;
    }

    @Override
    public GameResult getGameResult() {
        // youTimedOut returns false here, so this yields WIN.
        if (youTimedOut()) return GameResult.TIMED_OUT;
        else                return GameResult.WIN;
    }

    @Override
    public GameState getGameState() {
        // Computed from the clock and the answer count on every call. It is FINISHED when the quiz
        // has ended and 18 answers exist, OPPONENT_TURN when 18 answers exist while it is still
        // running, and MY_TURN otherwise, which includes an ended quiz with fewer answers.
        GameState t = Calendar.getInstance().getTime().compareTo(getPublishedDaterange().getUpper()) > 0 && answers != null && answers.getAnswers() != null && answers.getAnswers().size() >= 18 ?
                GameState.FINISHED :
                answers != null && answers.getAnswers() != null && answers.getAnswers().size() >= 18  ?
                        GameState.OPPONENT_TURN : GameState.MY_TURN;
        return t;
    }


    /**
     * Saves only the quiz itself, without its questions.
     */
    @Override
    public void saveGame(Context context, User user) {
        super.save(context);
    }

    @Override
    public void renderGameTableCell(GameTableAdapter.ViewHolder holder, GameTableCell cell, User me) {
        // Picks the renderer by cell type. The waiting, opponent-turn and finished cells are also
        // tagged inactive on the root view; any other type is left unrendered.
        switch (cell.getGameTableCellType()) {
            case MY_TURN:
                holder.renderPlayMonthlyQuiz(cell, getOpponent());
                break;

            case WAITING_ACCEPT:
                holder.root.setTag(R.id.TAG_INACTIVE, 1);
                holder.renderWaiting(cell);
                break;


            case OPPONENT_TURN:
                holder.root.setTag(R.id.TAG_INACTIVE, 1);
                holder.renderWaitingForMonthlyQuiz(cell);
                break;


            case FINISHED:
                holder.root.setTag(R.id.TAG_INACTIVE, 1);
                holder.renderMonthlyQuizFinished(cell);
                break;


            default:
                break;
        }
    }

    public QkMonthlyQuizCardImage getCardImage() {
        return cardImage;
    }
}
