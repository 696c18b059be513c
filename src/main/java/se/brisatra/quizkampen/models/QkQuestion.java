/*
 * Models one match question: its text, alternatives and category, plus the per-match state of both
 * players. That state covers the answer given, the question type actually shown and the lifelines
 * used. Both constructors start each player at NOT_ANSWERED with used type TYPE_UNKNOWN.
 * startQuestion then marks only my answer as started, which changes the server answer format from
 * "" to "9" and makes the type formats include the used type. Answers are turned into server
 * strings or nullable integers for sending. Stats are parsed from statsJson only on first request
 * and then cached. Subclasses override the setters to mirror state onto related questions.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.DisruptedAlternative;
import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.game.TimedOutAlternative;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Question;

/**
 * Contains the question, its alternatives, right/wrong information, category and question index.
 * @see Alternative
 */
public class QkQuestion extends QkModel implements Question {
    /**
     * Cache filled by getStats; it stays null until the first successful parse.
     */
    public QkStats qkStats;
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_UNKNOWN = 9;
    /**
     * Used when the full constructor receives a null answerTime, and always by the no-argument
     * constructor.
     */
    public static final float DEFAULT_ANSWER_TIME = 20f;

    private long id;
    private String question;
    private List<Alternative> alternatives;
    private int categoryId;
    private QkCategory category;
    private int index;
    private String timestamp;
    public String statsJson;
    public float answerTime;

    private QkUserAnswer myAnswer;
    private QkUserAnswer opponentAnswer;
    /**
     * Protected so that subclasses can choose which question was shown. Its value is TYPE_UNKNOWN
     * (9) until setMyUsedType is called.
     */
    protected int myUsedType;
    protected int opponentUsedType;
    private ArrayList<QkLifeline> myLifelines;
    @Nullable
    private final AnswerExplanation mExplanation;

    /**
     * Never returns null. When no explanation was given, each call creates a new empty one, so two
     * calls do not return the same object.
     */
    @Override
    @NonNull
    public AnswerExplanation getExplanation() {
        if(mExplanation == null) {
            return new AnswerExplanation(null, null, null);
        }
        else {
            return mExplanation;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public QkQuestion(@NonNull Context ctx,
                      String questionString,
                      ArrayList<Alternative> alternatives,
                      String catString,
                      int catId,
                      long id,
                      String date,
                      int index,
                      String statsJson,
                      Float answerTime,
                      @Nullable QkCategory maybeCategory,
                      @Nullable AnswerExplanation maybeExplanation) {
        // Negative category ids are folded to positive before the lookup and before storing, so
        // -12 is treated as 12.
        catId = Math.abs(catId);

        this.question = questionString;
        this.alternatives = alternatives;
        this.timestamp = date;

        // A category passed in is kept with its own name. Otherwise the category is looked up by
        // id and its name is overwritten with catString.
        if (maybeCategory != null) {
            this.category = maybeCategory;
        }
        else {
            this.category = categoryFromId(ctx, catId);
            this.category.setName(catString);
        }

        this.categoryId = catId;
        this.id = id;

        this.myAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        this.opponentAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        this.myUsedType = TYPE_UNKNOWN;
        this.opponentUsedType = TYPE_UNKNOWN;

        this.index = index;
        this.statsJson = statsJson;
        this.mExplanation = maybeExplanation;

        // The boxed Float allows null, which selects DEFAULT_ANSWER_TIME; a non-null value is
        // unboxed.
        if(answerTime == null)
        {
            this.answerTime = DEFAULT_ANSWER_TIME;
        }
        else
        {
            this.answerTime = answerTime;
        }

        this.myLifelines = new ArrayList<>();
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Builds the placeholder that isTestQuestion recognises. It has four empty alternatives
     * numbered 0 to 3, the CARTOONS category renamed "Test" and empty question text. The id,
     * index, categoryId and statsJson keep their defaults of 0, 0, 0 and null.
     */
    public QkQuestion()
    {
        List<Alternative> testAlternative = new ArrayList<>();
        testAlternative.add(new QuestionAlternative("", 0));
        testAlternative.add(new QuestionAlternative("", 1));
        testAlternative.add(new QuestionAlternative("", 2));
        testAlternative.add(new QuestionAlternative("", 3));

        this.category = QkCategory.fromPredefined(null, QkCategory.PredefinedQkCategory.CARTOONS);
        this.category.setName("Test");
        this.question = "";
        this.alternatives = testAlternative;

        this.myAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        this.opponentAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        this.myUsedType = TYPE_UNKNOWN;
        this.opponentUsedType = TYPE_UNKNOWN;

        this.answerTime = DEFAULT_ANSWER_TIME;
        mExplanation = null;

        this.myLifelines = new ArrayList<>();
    }

    /**
     * All three checks must pass. The category must be the same object that fromPredefined returns
     * for CARTOONS, compared by reference, not by equals. The text must be empty, and the category
     * name, read with a null context, must be "Test".
     */
    @Override
    public boolean isTestQuestion()
    {
        boolean isTestQuestion = true;

        if(category != QkCategory.fromPredefined(null, QkCategory.PredefinedQkCategory.CARTOONS))
            isTestQuestion = false;

        if(isTestQuestion && !question.equals(""))
            isTestQuestion = false;

        if(isTestQuestion && !category.getName(null).equals("Test"))
            isTestQuestion = false;

        return isTestQuestion;
    }

    /**
     * Parses at most once while the result is non-null. If the helper returns null, the parse is
     * tried again on the next call.
     */
    @Override
    public QkStats getStats() {
        if(qkStats == null)
            qkStats = QkGaeJsonHelper.questionStatsFromJSON(statsJson);

        return qkStats;
    }

    /**
     * An index from 0 to size-1 selects that alternative. The timed-out and cancelled sentinel
     * indexes become answers with the matching state. Any other value returns null.
     */
    @Nullable
    protected QkUserAnswer userAnswerFromIndex(int index)
    {
        QkUserAnswer userAnswer = null;

        if(index >= 0 && index < alternatives.size()) {
            Alternative alternative = alternatives.get(index);
            userAnswer = new QkUserAnswer(alternative);
        }
        else if(index == TimedOutAlternative.TIMED_OUT_INDEX) {
            userAnswer = new QkUserAnswer(QkUserAnswerState.TIMED_OUT);
        }
        else if(index == DisruptedAlternative.CANCELED_QUESTION_INDEX) {
            userAnswer = new QkUserAnswer(QkUserAnswerState.QUESTION_DISRUPTED);
        }

        return userAnswer;
    }

    /**
     * An index that maps to nothing is ignored, so the previous answer stays. A valid index
     * records an answer time of 0.
     */
    public void setMyAnswerByIndex(int index)
    {
        QkUserAnswer qkUserAnswer = userAnswerFromIndex(index);

        if(qkUserAnswer != null)
            setMyAnswer(qkUserAnswer, 0f);
    }

    public void setOpponentAnswerByIndex(int index)
    {
        QkUserAnswer qkUserAnswer = userAnswerFromIndex(index);

        if(qkUserAnswer != null)
            setOpponentAnswer(qkUserAnswer);
    }

    @Override
    public QkUserAnswer getMyAnswer() {
        return this.myAnswer;
    }

    /**
     * The answerTime parameter is not stored here; QkImageQuestion forwards it to its backup.
     */
    @Override
    public void setMyAnswer(QkUserAnswer answer, float answerTime)
    {
        this.myAnswer = answer;
    }

    @Override
    public QkUserAnswer getOpponentAnswer() {
        return this.opponentAnswer;
    }

    public void setOpponentAnswer(QkUserAnswer answer)
    {
        this.opponentAnswer = answer;
    }

    public void setCategory(@NonNull QkCategory newCategory) {
        this.category = newCategory;
    }

    @Override
    public QkCategory getCategory() {
        return this.category;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * @return String containing the question
     */
    @Override
    public String getQuestion() {
        return this.question;
    }

    public void setQuestion(String q) {
        this.question = q;
    }

    /**
     * @param n 0-3
     * @return the specified Alternative or null if not found
     */
    @Override
    public Alternative getAlternativ(int n) {
        Alternative alt = null;
        if(n < alternatives.size()){
            alt = alternatives.get(n);
        }
        return alt;
    }

    /**
     * Returns all alternatives
     * @return list
     */
    @Override
    public List<Alternative> getAlternatives() {
        return alternatives;
    }

    /**
     * Looks up the category with the given id in the database,
     * otherwise in the predefined list of common categories.
     */
    public static QkCategory categoryFromId(@NonNull Context ctx, int id) {
        QkCategory r = new DatabaseHandler(ctx).getCategory(ctx, id);
        if(r == null) {
            r = QkCategory.fromPredefinedWithId(ctx, id);
        }

        return r;
    }


    /**
     * The answered check comes first, so an answered question gives its alternative's server index
     * even though it was also started. For example, server index 2 gives "2", started but
     * unanswered gives "9", and anything else gives "".
     */
    private String getAnswerOnServerFormat(QkUserAnswer answer)
    {
        String myAns = "";

        if(answer.isAnswered()){
            myAns += answer.getAnswer().getServerIndex();
        }
        else if(answer.isQuestionStarted()){
            myAns += 9;
        }
        return myAns;
    }

    /**
     * Returns my answer to this questions in the format:<br/>
     * "" = Not answered<br/>
     * "9" = Started but not answered<br/>
     * "0","1","2","3" = Users alternative index (not the same as the correct answers index)
     * @return the answer
     */
    @Override
    public String getMyAnswerOnServerFormat() {
        return getAnswerOnServerFormat(getMyAnswer());
    }

    /**
     * @see #getMyAnswerOnServerFormat()
     */
    @Override
    public String getOpponentAnswerOnServerFormat() {
        return getAnswerOnServerFormat(getOpponentAnswer());
    }

    /**
     * Follows the same rules as getMyAnswerOnServerFormat, but returns null where that method
     * returns "".
     */
    @Override
    public Integer getMyAnswerOnGAEFormat() {
        Integer myAns = null;
        QkUserAnswer ans = getMyAnswer();

        if(ans.isAnswered())
            myAns = ans.getAnswer().getServerIndex();
        else if(ans.isQuestionStarted())
            myAns = 9;

        return myAns;
    }

    /**
     * @return String containing the correct alternative
     */
    @Override
    public String getCorrectAlternative(){
        String correct = "";
        for(Alternative a : alternatives){
            if(a.isCorrectAnswer()){
                correct = a.getAlternative();
            }
        }
        return correct;
    }

    /**
     * Get the unique question id
     */
    @Override
    public long getId() {
        return id;
    }

    /**
     * @param o other question object to compare with
     * @return true if id, category, question and all alternatives are equal
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if(o instanceof QkQuestion) {
            QkQuestion that = (QkQuestion) o;
            result = that.id == id && getCategoryId() == that.categoryId && question.equals(that.question);
            if(result) {
                for (int i = 0; i < alternatives.size(); i++) {
                    Alternative qa = alternatives.get(i);
                    result = result && qa.equals(that.alternatives.get(i));
                }
            }
        }
        else {
            result = false;
        }

        return result;

    }

    /**
     * Affects only my answer; the opponent's state is set through setOpponentAnswer.
     */
    @Override
    public void startQuestion() {
        myAnswer.setIsQuestionStarted();
    }

    /**
     * The questions index in the list of all questions answered in this match.
     * The first question has index 0.
     */
    @Override
    public int getIndex() {
        return index;
    }

    /**
     * Get the index for the question type.
     * @see #TYPE_TEXT
     * @see #TYPE_IMAGE
     */
    @Override
    public int getType() {
        return TYPE_TEXT;
    }

    /**
     * Get the myUsedType for the question,
     * this may be different from <code>getType()</code>
     */
    @Override
    public int getMyUsedType()
    {
        return myUsedType;
    }

    /**
     * Get the opponentUsedType for the question,
     * this may be different from <code>getType()</code>
     */
    @Override
    public int getOpponentUsedType()
    {
        return opponentUsedType;
    }

    /**
     * Gives "" until my answer is started or answered, then the used type as text. For example, an
     * image question shown as an image gives "1".
     */
    @Override
    public String getMyTypeOnServerFormat()
    {
        String myType = "";
        QkUserAnswer ans = this.getMyAnswer();

        if(ans.isAnswered() || ans.isQuestionStarted())
            myType += getMyUsedType();

        return myType;
    }

    @Override
    public String getOpponentTypeOnServerFormat()
    {
        String opponentType = "";
        QkUserAnswer ans = this.getOpponentAnswer();

        if(ans.isAnswered() || ans.isQuestionStarted())
            opponentType += this.getOpponentUsedType();

        return opponentType;
    }

    /**
     * Integer form of getMyTypeOnServerFormat: null where that method gives "".
     */
    @Override
    public Integer getMyUsedTypeOnGaeFormat() {
        Integer type = null;
        QkUserAnswer ans = getMyAnswer();

        if(ans.isAnswered() || ans.isQuestionStarted())
            type = myUsedType;

        return type;
    }

    @Override
    public void setMyUsedType(int type)
    {
        this.myUsedType = type;
    }

    public void setOpponentUsedType(int type)
    {
        this.opponentUsedType = type;
    }

    /**
     * Returns the question actually shown to me.
     */
    @Override
    public Question getMyUsedQuestion() {
        return this;
    }

    /**
     * Returns the question actually shown to the opponent.
     */
    @Override
    public Question getOpponentUsedQuestion()
    {
        return this;
    }

    @Override
    public String toString()
    {
        // Needs at least four alternatives, since positions 0 to 3 are read directly; a shorter
        // list makes List.get throw.
        String toString = "Type: %s \n Question: %s \nAlt1: %s \nAlt2: %s \nAlt3: %s \nAlt4: %s \n";

        return String.format(toString, getType(),
                question,
                alternatives.get(0),
                alternatives.get(1),
                alternatives.get(2),
                alternatives.get(3));
    }

    /**
     * Lifelines are appended in call order to the list that setMyLifelines may have replaced.
     */
    @Override
    public void addMyLifeline(QkLifeline qkLifeline)
    {
        myLifelines.add(qkLifeline);
    }

    public void setMyLifelines(ArrayList<QkLifeline> lifelines) {
        myLifelines = lifelines;
    }

    @Override
    public ArrayList<QkLifeline> getMyLifelines() {
        return myLifelines;
    }

    @Override
    public float getAnswerTime() {
        return answerTime;
    }

    /**
     * Holds an explanation shown with the answer, made of text, image links and video ids. The
     * getters return the internal arrays themselves.
     */
    @SuppressWarnings("unused")
    public static class AnswerExplanation {
        public String[] getYoutubeIds() {
            return mYoutubeIds;
        }

        public String[] getImageLinks() {
            return mImageLinks;
        }

        public String getText() {
            return mText;
        }

        private final String mText;
        private final String[] mImageLinks;
        private final String[] mYoutubeIds;

        /**
         * Text counts as missing when it is empty or is the literal string "null". The explanation
         * is empty only when the text, links and ids are all missing.
         */
        public boolean isEmpty() {
            return (TextUtils.isEmpty(mText) || mText.contentEquals("null")) && (mImageLinks == null || mImageLinks.length == 0) && (mYoutubeIds == null || mYoutubeIds.length == 0);
        }

        public AnswerExplanation(@Nullable final String text,
                                 @Nullable final String[] urls,
                                 @Nullable final String[] youtubeIds) {
            this.mText = text;
            this.mImageLinks = urls;
            this.mYoutubeIds = youtubeIds;
        }

        /**
         * Decodes the bytes as UTF-8 JSON. Both null input and malformed JSON yield null.
         */
        @Contract("null -> null")
        @Nullable
        public static AnswerExplanation createExplanationFromBlob(@Nullable final byte[] explanationAsBlob) {
            AnswerExplanation explanation = null;
            if (explanationAsBlob != null) {
                try {
                    explanation = QkGaeJsonHelper.explanationFromJson(new JSONObject(new String(explanationAsBlob, Charset.forName("UTF-8"))));
                } catch (JSONException ignored) {}
            }
            return explanation;
        }

        /**
         * Writes {"text", "images":[{"url"}], "videos":[{"youtube_id"}]} as UTF-8 bytes. A failure
         * inside one list loop keeps the entries added so far, and null is returned only when a
         * top-level put fails.
         */
        @Nullable
        public byte[] getJSONBytes() {
            final JSONObject content = new JSONObject();

            final JSONArray imageLinks = new JSONArray();
            final JSONArray youtubeIds = new JSONArray();

            try {
                if (mImageLinks != null)
                    for (final String a : mImageLinks) {
                        final JSONObject thisUrl = new JSONObject();
                        thisUrl.put("url", a);
                        imageLinks.put(thisUrl);
                    }
            } catch (JSONException ignored) {
            }

            try {
                if (mYoutubeIds != null) {
                    for (final String a : mYoutubeIds) {
                        final JSONObject thisYoutubeId = new JSONObject();
                        thisYoutubeId.put("youtube_id", a);
                        youtubeIds.put(thisYoutubeId);
                    }
                }
            } catch (JSONException ignored) {
            }

            try {
                content.put("text", mText);
                content.put("images", imageLinks);
                content.put("videos", youtubeIds);
            } catch (JSONException e) {
                return null;
            }

            String s = content.toString();
            return s.getBytes(Charset.forName("UTF-8"));
        }

        /**
         * True when at least one video id is present.
         */
        public boolean hasVideo() {
            return mYoutubeIds != null && mYoutubeIds.length != 0;
        }
    }
}
