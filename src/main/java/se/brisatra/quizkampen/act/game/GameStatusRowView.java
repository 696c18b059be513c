/*
 * Builds one round's row in a game status screen as a RelativeLayout over a table background. The
 * constructor stores the sizes and models, then adds the round label, the chosen category name and
 * the answer dots. The turn or status texts are added only when a caller invokes the public add
 * methods afterwards. Every size is scaled from rowHeight or rowWidth, so views are placed by
 * fixed pixel sizes and margins rather than by content measurement.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

import static se.brisatra.quizkampen.helpers.FeoGraphicsHelper.addMiguelStyle1;
import static se.brisatra.quizkampen.helpers.FeoGraphicsHelper.addMiguelStyle2;
import static se.brisatra.quizkampen.helpers.FeoGraphicsHelper.getDefaultFont;
import static se.brisatra.quizkampen.helpers.FeoGraphicsHelper.getStyledAttributePixelSize;

//TODO: don't really use much of the qk model here, try to extract what's needed.
public class GameStatusRowView extends RelativeLayout {

    /**
     * Fraction of rowHeight used as the height of each answer dot, the hidden-answers badge and
     * the category label; at rowHeight 120 this gives 66 px.
     */
    private final float DOT_SCALE = 0.55f;

    private User user;
    private User opponent;
    private QkRound round;
    protected Game game;
    protected int rowHeight;
    protected int rowWidth;
    /**
     * Set to true by the score-row adders, so after construction these flags tell whether either
     * dot row was actually added.
     */
    protected boolean myDotsAreShowing;
    protected boolean opponentDotsAreShowing;

    /**
     * The fields must be assigned before the add calls, because those methods read rowHeight,
     * rowWidth, round and game.
     */
    public GameStatusRowView(Context context, int height, int width, QkRound round, User user, User opponent, Game game) {
        super(context);

        setBackgroundResource(R.drawable.game_rond_table);

        this.rowHeight = height;
        this.rowWidth = width;
        this.round = round;
        this.user = user;
        this.opponent = opponent;
        this.game = game;
        addRoundText(context);
        addCategoryName(context);
        addDotRows(context);
    }

    private static float ROUND_TEXT_TOP_MARGIN_SCALE = 0.15789473f; //tweakline-scale height

    private void addRoundTextToView(TextView roundHeader) {

        // The height comes from the turn-text scale, so at rowHeight 120 the label is 49 px tall,
        // and at rowWidth 300 it is 69 px wide, centered at the top.
        int roundHeight = (int)(rowHeight * TURN_TEXT_TOP_MARGIN_SCALE);
        int roundWidth = (int)(rowWidth * 0.23333333f);

        LayoutParams lp = new LayoutParams(roundWidth, roundHeight);
        lp.addRule(CENTER_HORIZONTAL);

        addView(roundHeader, lp);
    }

    protected TextView getRoundTextView(Context context, String string) {
        TextView roundHeader = new FeoAutoFitTextView2(context);
        roundHeader.setText(string);
        roundHeader.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        roundHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX,getStyledAttributePixelSize(context, R.attr.font_size_medium));
        roundHeader.setTypeface(getDefaultFont(getContext()));
        addMiguelStyle2(roundHeader);
        return roundHeader;
    }

    public void addRoundText(Context context) {

        String roundString = context.getResources().getString(R.string.game_round_x);
        // The resource string is used as a format pattern that receives the round number.
        roundString = String.format(roundString, round.getRoundNbr());

        TextView roundHeader = getRoundTextView(context, roundString);
        addRoundTextToView(roundHeader);
    }

    private static float CATEGORY_NAME_TOP_MARGIN_SCALE = 0.42105263f; //tweakline-scale height

    public void addCategoryName(Context context) {

        if(round.isCategoryChosen()){

            String categoryString = round.getChosenQuestionSet().getCategory().getName(context);

            // The width is 60 percent of the status text width; at rowHeight 120 that is (int)(307
            // * 0.6) = 184 px.
            int categoryNameWidth = (int)((statusTextWidth()) * 0.6f);
            int categoryNameHeight = (int)(rowHeight * DOT_SCALE);
            TextView categoryName = new TextView(context);

            int textSize;
            // Shorter rows get a slightly larger relative text size; rowHeight 120 gives 27 px,
            // while rowHeight 150 gives 30 px.
            if(rowHeight < 130) {
                textSize = (int)(rowHeight * 0.23f);
            } else {
                textSize = (int)(rowHeight * 0.2f);
            }

            categoryName.setTypeface(getDefaultFont(getContext()));
            categoryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            categoryName.setText(categoryString);
            categoryName.setTextColor(Color.WHITE);
            categoryName.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            categoryName.setMaxLines(2);

            LayoutParams lp = new LayoutParams(categoryNameWidth, categoryNameHeight);
            lp.addRule(CENTER_HORIZONTAL);
            // At rowHeight 120 the label starts 50 px down, below the round label.
            int topMargin = (int)(rowHeight * CATEGORY_NAME_TOP_MARGIN_SCALE);
            lp.setMargins(0, topMargin,0,0);

            addMiguelStyle1(categoryName);
            addView(categoryName, lp);
        }
    }

    private void addDotRows(Context context) {

        // Dot rows sit 5 percent of rowHeight from the bottom edge and the side edge, so rowHeight
        // 120 gives 6 px.
        int margin = (int)(rowHeight * 0.05);
        if(round.isCategoryChosen()){
            QkQuestionSet set = round.getChosenQuestionSet();
            boolean userHasAnsweredQuestions = set.userHasAnsweredQuestions();
            boolean opponentHasAnsweredQuestions = set.opponentHasAnsweredQuestions();
            // The user's dots appear once the first question is answered. The opponent's dots are
            // revealed beside them only after both sides have answered.
            if(set.userHasAnsweredFirstQuestion()){
                addMyScoreView(context, margin);
                if(userHasAnsweredQuestions && opponentHasAnsweredQuestions) {
                    addOpponentScoreView(context, margin);
                }
            }
            // Otherwise, if the opponent has answered but the user has not, a badge covers the
            // opponent's results instead of showing the dots.
            if(opponentHasAnsweredQuestions && game.gamePrematuerlyEnded()) {
                //game ended early: show the opponent's answers
                addOpponentScoreView(context, margin);
            } else if(!userHasAnsweredQuestions && opponentHasAnsweredQuestions){
                addOpponentHiddenanswers(context, margin);
            }
        }
    }

    /**
     * Places a view bottom-right with the given right and bottom margin; it is used for the
     * opponent's dot row.
     */
    private void addOpponenScoreViewWidthView(View view, int margin) {
        LayoutParams opponentScoreParams = scoreParams();
        opponentScoreParams.addRule(ALIGN_PARENT_RIGHT);
        opponentScoreParams.setMargins(0,0, margin, margin);
        addView(view, opponentScoreParams);
    }

    private void addMyScoreView(Context context, int margin) {
        LinearLayout myScore = createDotRow(context, false);
        LayoutParams myScoreParams = scoreParams();
        myScoreParams.addRule(ALIGN_PARENT_LEFT);
        myScoreParams.setMargins(margin,0,0, margin);
        addView(myScore, myScoreParams);
        myDotsAreShowing = true;
    }

    private void addOpponentScoreView(Context context, int margin) {
        LinearLayout opponentScore = createDotRow(context, true);
        addOpponenScoreViewWidthView(opponentScore, margin);
        opponentDotsAreShowing = true;
    }

    private void addOpponentHiddenanswers(Context context, final int margin) {
        final int hiddenDotsHeight = (int)(rowHeight * DOT_SCALE);
        float ratio = FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_hidden_dots);
        // The width keeps the badge drawable's proportions at dot height.
        final int hiddenDotsWidth = (int)(hiddenDotsHeight * ratio);

        final FeoAutoFitTextView2 hiddenAnswerTextView = new FeoAutoFitTextView2(context);

        LayoutParams textViewParams = new LayoutParams(hiddenDotsWidth, hiddenDotsHeight);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textViewParams.setMargins(0, 0, margin, margin);

        final String hidden = context.getString(R.string.game_status_hidden);
        hiddenAnswerTextView.setBackgroundResource(R.drawable.game_hidden_dots_no_text);
        hiddenAnswerTextView.setTypeface(null, Typeface.BOLD);
        hiddenAnswerTextView.setText(hidden);
        hiddenAnswerTextView.setTextColor(ContextCompat.getColor(context, R.color.hiddenAnswerTextColor));
        hiddenAnswerTextView.setShadowLayer(1f, 0f, 2f, Color.WHITE);


        // The layout params are attached here because the later addView call passes none.
        hiddenAnswerTextView.setLayoutParams(textViewParams);

        // keep the text centered on the background as the auto-fit size changes
        hiddenAnswerTextView.setTextSizeListener(new FeoAutoFitTextView2.TextSizeListener() {
            @Override
            public void textSizeChanged(int textSize) {
                Paint textPaint = hiddenAnswerTextView.getPaint();
                float measureText = textPaint.measureText(hidden);
                // The left padding is half the badge width minus half the measured text width,
                // which centers the text. For example, a 150 px badge with 60 px of text gets 45
                // px of padding. The calculation reruns each time the auto-fit size changes.
                hiddenAnswerTextView.setPadding((int)(hiddenDotsWidth /2 - measureText/2f), 0, 0, 0);
            }
        });

        addView(hiddenAnswerTextView);
    }

    /**
     * Creates wrap-content params pinned to the bottom; callers add the left or right alignment.
     */
    private LayoutParams scoreParams() {
        LayoutParams scoreParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        scoreParams.addRule(ALIGN_PARENT_BOTTOM);
        return scoreParams;
    }

    private LinearLayout createDotRow(Context context, boolean forOpponent) {

        LinearLayout dotRow = new LinearLayout(context);
        int dotHeight = (int)(rowHeight * DOT_SCALE);
        float ratio = ScoreDot.getAspectRatio(context);
        // Each dot keeps the ScoreDot aspect ratio at DOT_SCALE height.
        final int dotWidth = (int)(dotHeight * ratio);

        List<Question> questions = round.getChosenQuestionSet().getQuestions();

        int index = 1;
        Question usedQuestion;
        QkUserAnswer ans;
        String accessibilityCorrect = context.getResources().getString(R.string.write_placeholder_correct);
        String accessibilityWrong = context.getResources().getString(R.string.write_missing_wrong);
        String accessibilityNotAnswered = context.getResources().getString(R.string.game_q_not_answered);

        // One dot is created per question in the chosen set. The forOpponent flag picks which
        // side's used question and answer feed the dot.
        for(Question question : questions){

            if(forOpponent) {
                usedQuestion = question.getOpponentUsedQuestion();
                ans = question.getOpponentAnswer();
            } else {
                usedQuestion = question.getMyUsedQuestion();
                ans = question.getMyAnswer();
            }

            LinearLayout.LayoutParams lp;
            lp = new LinearLayout.LayoutParams(dotWidth, dotHeight);
            // Each dot after the first is pulled 2 px left, so neighbouring dots overlap slightly.
            if(index != 1) {
                lp.setMargins(-2, 0, 0, 0);
            }

            ScoreDotContainer dotContainer = new ScoreDotContainer(context);
            GameStatusScoreDot dot = new GameStatusScoreDot(context, usedQuestion, index, user, opponent, forOpponent);

            dotContainer.setScoreDot(dot);

            // A correct answer takes precedence, then a wrong one. Any other state leaves the dot
            // unmarked, with the not-answered accessibility text.
            if(ans.isCorrect()){
                dot.setCorrect();
                dot.setContentDescription(accessibilityCorrect);
            } else if(ans.isWrong()){
                dot.setWrong();
                dot.setContentDescription(accessibilityWrong);
            } else {
                dot.setContentDescription(accessibilityNotAnswered);
            }
            dotRow.addView(dotContainer, lp);
            index++;

            // A video explanation takes precedence over a regular one. A question with an empty
            // explanation gets neither marker.
            if(question.getExplanation().hasVideo()) {
                dot.setHasVideoExplanation();
            } else if (!question.getExplanation().isEmpty()) {
                dot.setHasRegularExplanation();
            }
        }

        return dotRow;
    } //end add row of dots

    /**
     * Returns the aspect ratio of the same drawable this view uses as its background.
     */
    public static float getAspectRatio(Context context) {
        return FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_rond_table);
    }

    protected TextView getTurnTextView(Context context, String string) {
        FeoAutoFitTextView2 text = new FeoAutoFitTextView2(context);
        int textSize = getStyledAttributePixelSize(context, R.attr.font_size_medium);
        // The auto-fit text may shrink but is capped at the medium font size. A single line with
        // an end ellipsis stops long status words from wrapping.
        text.setMaxSize(textSize);
        text.setText(string);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        text.setTypeface(getDefaultFont(context));
        addMiguelStyle2(text);
        return text;
    }

    private static float TURN_TEXT_TOP_MARGIN_SCALE = 0.41269842f; //tweakline-scale height
    private static float TURN_TEXT_LEFT_RIGHT_MARGIN_SCALE = 0.6315789f; //tweakline-scale width
    private static float ROW_HEIGHT_WIDTH_RATIO = 7.1666665f; //tweakline-scale width/height
    private static float TURN_TEXT_WIDTH_RATIO =  0.35714287f; //tweakline-scale width


    public void addOpponentTurnText(Context context) {

        String string = context.getResources().getString(R.string.game_playing);

        // Timed out is checked before gave up, so timed out wins if both are reported. If neither
        // is reported, the default playing text stays.
        if(game.opponentTimedOut()){
            string = context.getResources().getString(R.string.timed_out);
        } else if (game.opponentGaveUp()){
            string = context.getResources().getString(R.string.gave_up);
        }

        int statusTextWidth = statusTextWidth();

        TextView opponentTextView = getTurnTextView(context, string);
        int topMargin = (int)(rowHeight * TURN_TEXT_TOP_MARGIN_SCALE);
        // The text fills the row from the top margin to the bottom edge, against the right side;
        // at rowHeight 120 that is a 49 px margin and a 71 px height.
        LayoutParams lp = new LayoutParams(statusTextWidth, rowHeight - topMargin);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.setMargins(0,topMargin,0,0);

        addView(opponentTextView, lp);
    }

    private int statusTextWidth() {
        // This equals about 2.56 times rowHeight, so rowHeight 120 gives (int)(42.857 * 7.1666665)
        // = 307 px. The width does not depend on rowWidth.
        return (int)((rowHeight * TURN_TEXT_WIDTH_RATIO) * ROW_HEIGHT_WIDTH_RATIO);
    }

    public void addMyTurnText(Context context) {
        String string = context.getResources().getString(R.string.game_your_turn);

        // Uses the same precedence as the opponent text, with timed out before gave up.
        if(game.youTimedOut()){
            string = context.getResources().getString(R.string.timed_out);
        } else if (game.youGaveUp()){
            string = context.getResources().getString(R.string.gave_up);
        }

        int statusTextWidth = statusTextWidth();

        TextView turnTextView = getTurnTextView(context, string);
        int topMargin = (int)(rowHeight * TURN_TEXT_TOP_MARGIN_SCALE);
        LayoutParams lp = new LayoutParams(statusTextWidth, rowHeight - topMargin);
        // No alignment rule is added, so RelativeLayout places the text at the left edge,
        // mirroring the opponent text on the right.
        lp.setMargins(0,topMargin,0,0);

        addView(turnTextView, lp);

    }
}
