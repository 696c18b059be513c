/*
 * Represents one question of a monthly quiz, stored as a row of table qk_monthlyquizquestions
 * through the SQLiteModel annotations and filled from JSON through Gson's SerializedName keys,
 * with image, stats and category kept as BLOB columns. It implements ImageQuestion so the shared
 * game code can show it. The owning QkMonthlyQuiz, index and round index are attached through the
 * package-level setters, and answers flow back through setMyAnswer into the quiz's points and
 * answer list. The opponent's answer is not stored but derived from the stats, as the alternative
 * most players chose. Lifelines, explanations and server-format answers are not used, so those
 * methods return empty values or null.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.game.TimedOutAlternative;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.modelinterfaces.Stats;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.SQLiteModel;

@SQLiteModel.DBTable(dbName = "quizbase", dbTable = "qk_monthlyquizquestions", version = 1)
public class QkMonthlyQuizQuestion extends SQLiteModel implements ImageQuestion {

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER, name = "game_id")
    private long gameId;

    @SQLiteModel.PrimaryKey
    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER)
    private long id;

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT)
    @SerializedName("question")
    private String question;

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB)
    @SerializedName("image")
    QkMonthlyQuizImage image;

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB)
    @SerializedName("stats")
    private QkMonthlyQuizStats stats;

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT)
    @SerializedName("wrong1")
    private String firstWrongAlt;

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT)
    @SerializedName("wrong2")
    private String secondWrongAlt;

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT)
    @SerializedName("wrong3")
    private String thirdWrongAlt;

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT)
    @SerializedName("correct")
    private String correctAlt;

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB)
    @SerializedName("category")
    private QkMonthlyQuizCategory category;

    @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER)
    @QkMonthlyQuiz.QuestionType
    @SerializedName("question_type")
    private int questionType;

    /**
     * Runtime-only state with no DBField annotation: game, index and roundIndex come from the
     * package-level setters, alternatives is built lazily, and myAnswer is set when the player
     * answers.
     */
    private QkMonthlyQuiz game;
    private int index;
    private int roundIndex;
    private List<Alternative> alternatives;
    private QkUserAnswer myAnswer;

    public QkMonthlyQuizQuestion() {
    }

    public QkMonthlyQuizQuestion(Cursor data) {
        super(data);
    }

    /**
     * Precondition: category must already be non-null, because the quiz is passed on to it as
     * well.
     */
    void setGame(@NonNull QkMonthlyQuiz game) {
        this.game = game;
        this.category.setQuiz(game);
    }

    void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void addMyLifeline(QkLifeline lifeLine) {
    }

    @Override
    public void setMyUsedType(int type) {
        // ignore
    }

    @Override
    public void startQuestion() {
    }

    @Override
    public void setMyAnswer(QkUserAnswer answer, float timeSprent) {
        // Points rise by one on each call with a correct answer, before the check below, so the
        // increment does not depend on whether an answer is already recorded at this index.
        if (answer.isCorrect()) {
            game.setPoints(game.getPoints() + 1);
        }
        this.myAnswer = answer;

        // An answer is recorded only when the quiz has no entry at this question's index. For
        // index 2, a list of size 2 or a null at position 2 leads to a new QkMonthlyQuizAnswer,
        // while an existing entry is kept as it is.
        if(game.getMonthlyQuizAnswers().size() <= getIndex() ||
                game.getMonthlyQuizAnswers().get(getIndex()) == null) {
            // The timestamp is in the device's local time and ends in the numeric zone offset that
            // the Z pattern produces, such as +0100.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            String date = sdf.format(Calendar.getInstance().getTime());

            QkMonthlyQuizAnswer ans = new QkMonthlyQuizAnswer(answer.getAnswer().getServerIndex(),
                    timeSprent, date);
            game.addMonthlyQuizAnswer(ans);
        }
    }

    @Override
    public float getAnswerTime() {
        // Fixed answer time that is the same for every question, regardless of the question's
        // data.
        return 20f;
    }

    @Override
    public boolean isTestQuestion() {
        return false;
    }

    @Override
    public int getMyUsedType() {
        return 0;
    }

    @Override
    public int getOpponentUsedType() {
        // Returns 1 when an image with a non-empty URL is attached, otherwise 0; a null image
        // gives 0 rather than failing.
        return image != null && !TextUtils.isEmpty(image.getUrl()) ?
                1 : 0;
    }

    @Override
    public int getType() {
        return questionType;
    }

    void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    public int getRoundIndex() {
        return roundIndex;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getQuestion() {
        return question;
    }

    /**
     * The server-format and GAE-format getters all return null; monthly answers are recorded
     * through QkMonthlyQuizAnswer in setMyAnswer instead.
     */
    @Override
    public String getOpponentAnswerOnServerFormat() {
        return null;
    }

    @Override
    public String getMyTypeOnServerFormat() {
        return null;
    }

    @Override
    public String getOpponentTypeOnServerFormat() {
        return null;
    }

    @Override
    public String getMyAnswerOnServerFormat() {
        return null;
    }

    @Override
    public Integer getMyUsedTypeOnGaeFormat() {
        return null;
    }

    @Override
    public Integer getMyAnswerOnGAEFormat() {
        return null;
    }

    @Override
    public QkUserAnswer getMyAnswer() {
        // Never returns null: an unanswered question gets a fresh NOT_ANSWERED answer that is not
        // stored.
        return myAnswer == null ? new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED) : myAnswer;
    }

    @Override
    public QkUserAnswer getOpponentAnswer() {
        // The opponent counts as having answered once the quiz's current round number is at least
        // this question's round index; for example, round 3 covers questions of rounds up to 3.
        QkUserAnswer oppAnswer = game.justGetCurrentRound().getRoundNbr() >= getRoundIndex() ?
                new QkUserAnswer(QkUserAnswerState.ANSWERED) :
                new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);

        if (oppAnswer.isAnswered()) {
            QuestionAlternative answer = null;
            int corr = stats.correctAltPercentage;
            int wrong1 = stats.firstWrongAltPercentage;
            int wrong2 = stats.secondWrongAltPercentage;
            int wrong3 = stats.thirdWrongAltPercentage;
            // Picks the alternative with the highest percentage, and on ties the earlier check
            // wins in the order correct, wrong1, wrong2, wrong3. For 30/30/20/20 the correct
            // answer is chosen, and for 10/40/40/10 the first wrong one. Server indices 0 to 3
            // match those in getAlternatives.
            if (corr >= wrong1 && corr >= wrong2 && corr >= wrong3) {
                answer = new QuestionAlternative(correctAlt, 0, stats.correctAltPercentage);
            } else if (wrong1 >= corr && wrong1 >= wrong2 && wrong1 >= wrong3) {
                answer = new QuestionAlternative(firstWrongAlt, 1, stats.firstWrongAltPercentage);
            } else if (wrong2 >= corr && wrong2 >= wrong1 && wrong2 >= wrong3) {
                answer = new QuestionAlternative(secondWrongAlt, 2, stats.secondWrongAltPercentage);
            } else if (wrong3 >= corr && wrong3 >= wrong2 && wrong3 >= wrong1) {
                answer = new QuestionAlternative(thirdWrongAlt, 3, stats.thirdWrongAltPercentage);
            }
            oppAnswer.setAnswer(answer);
        }

        return oppAnswer;
    }

    @Override
    public ArrayList<QkLifeline> getMyLifelines() {
        // Returns a new empty list on each call, since monthly questions have no lifelines.
        return new ArrayList<>();
    }

    @Override
    public QkQuestion.AnswerExplanation getExplanation() {
        return new QkQuestion.AnswerExplanation(null, null, null);
    }

    @Override
    public Question getMyUsedQuestion() {
        // Both used-question getters return this question itself, because there is no replacement
        // question.
        return this;
    }

    @Override
    public Question getOpponentUsedQuestion() {
        return this;
    }

    @Override
    public Category getCategory() {
        return category;
    }

    @Override
    public List<Alternative> getAlternatives() {
        // Built once and then cached, in a fixed order: server index 0 for the correct text, 1 to
        // 3 for the wrong ones, then a timed-out entry. Callers receive the cached list itself, so
        // any changes they make persist.
        if (alternatives != null) {
            return alternatives;
        }

        alternatives = new ArrayList<>();
        alternatives.add(new QuestionAlternative(correctAlt, 0));
        alternatives.add(new QuestionAlternative(firstWrongAlt, 1));
        alternatives.add(new QuestionAlternative(secondWrongAlt, 2));
        alternatives.add(new QuestionAlternative(thirdWrongAlt, 3));
        alternatives.add(new TimedOutAlternative());
        return alternatives;
    }

    @Override
    public Alternative getAlternativ(int serverIndex) {
        Alternative rtrnAlf = null;
        List<Alternative> alternatives = getAlternatives();
        // Linear search that returns the first alternative whose server index matches, or null
        // when none does.
        for (Alternative alternative : alternatives) {
            if (alternative.getServerIndex() == serverIndex) {
                rtrnAlf = alternative;
                break;
            }
        }
        return rtrnAlf;
    }

    @Override
    public String getCorrectAlternative() {
        return correctAlt;
    }

    @Override
    public Stats getStats() {
        return stats;
    }

    @Override
    public String getUrl() {
        // The image getters require a non-null image; check getOpponentUsedType first when a
        // question may lack one.
        return image.getUrl();
    }

    @Override
    public String getCopyright() {
        return image.getCopyright();
    }

    @Override
    public Question getBackupQuestion() {
        return null;
    }

    @Override
    public boolean isLogoImage() {
        return image.isLogotype();
    }

    @Override
    public boolean isCenterImage() {
        return image.isCenter();
    }

    @Override
    public boolean isProfileImage() {
        return image.isProfilePic();
    }
}
