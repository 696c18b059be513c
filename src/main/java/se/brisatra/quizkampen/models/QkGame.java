/*
 * Holds the client-side state of one match and translates it between three forms: the numeric
 * state codes and answer strings exchanged with the server, the GameState and GameResult values
 * the screens read, and the views built for the game list and the end-of-game dialog. Round data
 * lives in the rounds list, and scores, the current round and the finished check are derived from
 * it on demand. getCurrentRound caches a 1-based round number as a side effect, and getRound and
 * isGameFinished depend on that. setGameStateFromServerFormat reads the isMyTurn field, so the
 * turn flag must be set before a server code is applied. The result is computed once from the
 * round scores and cached, unless a give-up or timeout code already fixed it.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.GameStatusHeaderView;
import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * Implements the shared Game interface for this match type. The lifeline getters that produce
 * server strings return null when mode is GAME_MODE_NORMAL.
 */
public class QkGame extends QkModel implements Game {

    // base
    private long id;
    /**
     * Ordered by round, so index i holds round i+1. getCurrentRound indexes it with the 1-based
     * round field minus one, and every score, answer and lifeline aggregate walks it in this
     * order.
     */
    private ArrayList<QkRound> rounds;
    private User opponent;
    private Boolean isRandom;
    private long userId;
    /**
     * Minutes, as passed to the constructor's elapsedMinutes parameter; getElapsedTimeString
     * switches to whole hours at 60.
     */
    private int elapsedTime;

    // settings
    private int nRounds;
    private int nCategoryAlt;

    private int nQuestionsPerRound;
    private int myScore;
    private int opponentScore;

    // ui
    private boolean haveSeenFinalResult;
    private int myPoints;

    // action controllers
    private boolean isMyTurn;

    /**
     * Local flags read only when building the server state code. acceptedInvitation picks 1 or -1
     * for an INVITE, and haveGivenUp overrides every other code with -2.
     */
    private boolean acceptedInvitation;
    private boolean haveGivenUp;
    /**
     * When true, isMyTurn reports true whatever the turn flag says, and isInSyncstate becomes true
     * once the player has answered the current round.
     */
    private boolean needsSyncing;

    // other
    private GameState gameState;
    /**
     * Cached result. getGameResult fills it from the round scores on the first request after the
     * game finishes. setGameStateFromServerFormat presets it for give-up and timeout codes, so
     * those are never replaced by a score comparison.
     */
    private GameResult gameResult;
    private boolean haveQuestions;
    private boolean haveUnreadMessages;
    /**
     * 1-based number of the current round, written by getCurrentRound. 0 means it has not been
     * computed yet, and the scan then starts at the first round.
     */
    private int round;
    /**
     * Tells the two sides of a GIVE_UP result apart: true means this player ended the game, false
     * means the opponent did.
     */
    private Boolean youPrematuerlyEnded;

    // LIFE LINES
    private int mode;
    private boolean isImageQuestionDisabled;
    private String myLifelines; // Serialize myLifeLines
    private String opponentLifelines; // Serialize opponentlifelines
    /**
     * Sent to the server as a comma-separated list by getFreeLifelinesOnServerFormat.
     */
    private ArrayList<Integer> opponentFreeLifelines;
    private ArrayList<Integer> myFreeLifelines;
    /**
     * Adjusted in place by updateUnsyncedCoins. giveUpCallback zeroes the per-game value in the
     * database once the server confirms the give-up.
     */
    private long unsyncedCoins;

    public static final int GAME_MODE_NORMAL = 0;
    public static final int GAME_MODE_LIFELINES = 1;

    /**
     * Only copies its arguments. gameState, gameResult, round, nCategoryAlt and nQuestionsPerRound
     * keep their defaults until the matching setters or setGameStateFromServerFormat run.
     */
    public QkGame(long id, ArrayList<QkRound> rounds, User opponent, boolean isMyTurn, int nRounds, int myPoints, Boolean isRandom, int elapsedMinutes, long userId, Boolean youPrematuerlyEnded, int mode, String myLifelines, String opponentLifelines, long unsyncedCoins, ArrayList<Integer> myFreeLifelines, ArrayList<Integer> opponentFreeLifelines, boolean isImageQuestionDisabled) {

        this.id = id;
        this.rounds = rounds;
        this.opponent = opponent;
        this.isMyTurn = isMyTurn;

        this.nRounds = nRounds;
        this.myPoints = myPoints;

        this.isRandom = isRandom;
        this.elapsedTime = elapsedMinutes;

        this.userId = userId;
        this.youPrematuerlyEnded = youPrematuerlyEnded;

        this.mode = mode;
        this.myLifelines = myLifelines;
        this.opponentLifelines = opponentLifelines;

        this.unsyncedCoins = unsyncedCoins;

        this.myFreeLifelines = myFreeLifelines;
        this.opponentFreeLifelines = opponentFreeLifelines;

        this.isImageQuestionDisabled = isImageQuestionDisabled;
    }

    /**
     * Server codes that mean the game is over. They match what getGameStateOnServerFormat emits
     * for a finished game (2, 5 for give-up, 6 for timeout) and for a local give-up (-2).
     */
    public static boolean isFinishedState(int gameState) {
        return gameState == -2 || gameState == 2 || gameState == 5 || gameState == 6;
    }

    /**
     * Code 1 is what getGameStateOnServerFormat sends for both turn states and for an accepted
     * invitation. setGameStateFromServerFormat also maps 4 and 10 to a turn state, but this check
     * accepts only 1.
     */
    public static boolean isOngoingState(int gameState) {
        return gameState == 1;

    }

    /**
     * Code 0 is the pending-invitation code. setGameStateFromServerFormat turns it into INVITE or
     * WAITING_ACCEPT depending on whose turn it is.
     */
    public static boolean isInvitationState(int gameState) {
        return gameState == 0;
    }

    @Override
    public ArrayList<QkRound> getRounds() {
        return rounds;
    }

    @Override
    public String getGiveupText(Context context) {
        // Reads the give-up point loss from the locally stored settings and formats it into the
        // warning text.
        return context.getString(R.string.game_giveup_mess, new DatabaseHandler(context).getSettings().getGiveUpPointLoss());
    }

    public long getUserId() {
        return userId;
    }

    public boolean isNeedsSyncing() {
        return needsSyncing;
    }

    @Override
    public void setNeedsSyncing(boolean needsSyncing) {
        this.needsSyncing = needsSyncing;
    }

    public int getnCategoryAlt() {
        return nCategoryAlt;
    }

    public void setnCategoryAlt(int nCategoryAlt) {
        this.nCategoryAlt = nCategoryAlt;
    }

    public int getnQuestionsPerRound() {
        return nQuestionsPerRound;
    }

    public void setnQuestionsPerRound(int nQuestionsPerRound) {
        this.nQuestionsPerRound = nQuestionsPerRound;
    }

    @Override
    public int getPoints() {
        return myPoints;
    }

    @Override
    public void setPoints(int myPoints) {
        this.myPoints = myPoints;
    }

    public int getnRounds() {
        return nRounds;
    }

    public void setnRounds(int nRounds) {
        this.nRounds = nRounds;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Has no effect for this game type.
     */
    @Override
    public void onBackPressed(AnswerQuestionView activity) {
        return;
    }

    @Override
    public void giveUpCallback(@NonNull final Context context, final User user, final GiveUpDialogListener giveUpDialogListener) {
        // Only the success path is overridden here. The game returned by the server is parsed with
        // the database handler before any coin bookkeeping, and the listener receives the popup
        // text last.
        QkApiWrapper.getInstance(context).giveUpGame(this).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {
            @Override
            protected void onApiSuccess(JSONObject responseJson) {
                JSONObject gameJson = responseJson.optJSONObject("game");
                DatabaseHandler dbHandler = new DatabaseHandler(context);
                QkGame myGame = QkGaeJsonHelper.gameFromJson(context, gameJson, dbHandler, user);
                // This game's unsynced coins are zeroed before the user total is recomputed, so
                // the sum returned next is taken after that reset.
                dbHandler.setGameCoinsUnsynced(myGame.getId(), 0L);
                long coinsSum = dbHandler.updateUnsyncedCoinsCache(user.getId());

                user.setUnsyncedCoins(coinsSum);
                JSONObject popupJson = responseJson.optJSONObject("popup");
                String popUpTitle = QkJson.getString(popupJson, "popup_title");
                String message = QkJson.getString(popupJson, "popup_mess");

                giveUpDialogListener.userGaveUp(popUpTitle, message);
            }
        });
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public GameState getGameState() {
        return gameState;
    }

    @Override
    public void saveGame(@NonNull final Context context, @NonNull final User user) {
        // A new handler is built per call. In lifeline mode the user's coin total is written
        // before the game itself is saved.
        DatabaseHandler handler = new DatabaseHandler(context);
        // only lifeline games store the user's unsynced coins
        if (getMode() == GAME_MODE_LIFELINES) {
            handler.setUserCoinsUnsynced(user.getId(), user.getUnsyncedCoins());
        }

        handler.saveGame(this);
    }

    @Override
    public void renderGameTableCell(final GameTableAdapter.ViewHolder viewHolder, final GameTableCell item, User user) {
        // Every listed type except MY_TURN tags the row root as inactive with value 1, and MY_TURN
        // leaves the tag untouched. Any other cell type renders nothing.
        switch (item.getGameTableCellType()) {
            case MY_TURN:
                viewHolder.renderYourTurn(item, user);
                break;
            case WAITING_ACCEPT:
                viewHolder.root.setTag(R.id.TAG_INACTIVE, 1);
                viewHolder.renderWaiting(item);
                break;
            case OPPONENT_TURN:
                viewHolder.root.setTag(R.id.TAG_INACTIVE, 1);
                viewHolder.renderOpponentPlaying(item);
                break;
            case FINISHED:
                viewHolder.root.setTag(R.id.TAG_INACTIVE, 1);
                viewHolder.renderFinished(item);
                break;
        }
    }

    @Override
    public void setGameState(GameState gameState) {
        this.gameState = gameState;
    }

    @Override
    public int getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    @Override
    public String getElapsedTimeString(Context context) {
        boolean isHours = false;

        isHours = (elapsedTime >= 60);
        // Integer division truncates, so 150 minutes gives 2 plus the hour word and 59 gives 59
        // plus the minute word. The same unit word is used for one or many.
        int nUnits = (isHours) ? elapsedTime / 60 : elapsedTime;

        String nHours = " " + context.getResources().getString(R.string.general_hour);
        String nMinutes = " " + context.getResources().getString(R.string.general_minute);

        String elapsedTimeString = String.valueOf(nUnits) + ((isHours) ? nHours : nMinutes);

        return elapsedTimeString;
    }

    @Override
    public String getGameFinishedTitle(Context context) {
        return context.getString(R.string.game_game_finished);
    }

    /**
     * Builds the end-of-game dialog body in code, from top to bottom: a status header, a result
     * line, the point change (only when nonzero), a stats, review or brag button, and a rematch
     * button. All are sized from the screen dimensions. Click handlers forward to the dialog's
     * handleAction with a constant naming the action.
     */
    @Override
    public View getGameFinishedBody(@NonNull final Context context, boolean isShouldViewReview, boolean shouldBrag, final @NonNull GameFinishedDialog dialog, User user) {
        // super outer layout
        LinearLayout bodyBase = new LinearLayout(context);
        LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Create vertical center for text and score.
        bodyBase.setOrientation(LinearLayout.VERTICAL);
        bodyBase.setGravity(Gravity.CENTER_HORIZONTAL);
        bodyBase.setLayoutParams(layoutParams);

        // Add customized popup background.
        {
            // The background is a PaintDrawable in the popup colour. setBackground needs API 16,
            // so older versions fall back to the deprecated setBackgroundDrawable.
            final int backgroundColor = ContextCompat.getColor(context, R.color.custom_popup_default_background);
            PaintDrawable painter = new PaintDrawable(backgroundColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bodyBase.setBackground(painter);
            } else {
                bodyBase.setBackgroundDrawable(painter);
            }
        }

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int largeMargin = (int) context.getResources().getDimension(R.dimen.qk_top_margin);
        // Padding unit for the buttons, 1.5 times the top-margin dimension; for example, a 16 px
        // margin gives 24.
        int smallMargin = (int) (largeMargin * 1.5);

        {

            int viewWidthPx = 0, viewHeightPx = 0;
            // getSize needs API 13. Below that, the deprecated width and height getters supply the
            // same measurements.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);

                // Set correct sizes according to screen width and height.
                viewWidthPx = (int) (Math.min(0.76f * size.x, 850) * 0.95);
                // For a 1080 by 1920 screen, 0.76 × 1080 = 820.8 is under the 850 cap, and times
                // 0.95 it gives 779 px wide. The header is 0.2 × 1920 = 384 px tall, the text rows
                // are 384 / 6 = 64 px and the buttons are 192 px.
                viewHeightPx = (int) (0.2 * size.y);
            } else {
                // Set correct sizes according to screen width and height.
                @SuppressWarnings("deprecation")
                int displayWidth = display.getWidth();
                @SuppressWarnings("deprecation")
                int displayHeight = display.getHeight();

                viewWidthPx = (int) (Math.min(0.76f * displayWidth, 850) * 0.95);
                viewHeightPx = (int) (0.2 * displayHeight);
            }

            // Add dialog header view.
            View headerView = new GameStatusHeaderView(context, viewWidthPx, viewHeightPx, this, user, true);
            layoutParams = new LinearLayout.LayoutParams(viewWidthPx, viewHeightPx);
            layoutParams.bottomMargin += largeMargin;
            bodyBase.addView(headerView, layoutParams);

            // Won vs
            TextView playerHeaderText = new FeoAutoFitTextView2(context);
            playerHeaderText.setText(getGameFinishedMessage(context));
            // The text colour depends on which product ProductHelper reports.
            playerHeaderText.setTextColor(ContextCompat.getColor(context, ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL ? R.color.miguelStyle1TextColor : R.color.game_finished_dialog_dark_text));
            playerHeaderText.setGravity(Gravity.CENTER);
            playerHeaderText.setMaxLines(2);
            playerHeaderText.setTypeface(FeoGraphicsHelper.getDefaultFont(context));

            layoutParams = new LinearLayout.LayoutParams(viewWidthPx, viewHeightPx / 6);
            bodyBase.addView(playerHeaderText, layoutParams);

            // Points earned or lost.
            String points = context.getString(R.string.point_amount_template, getPoints());
            TextView pointText = new FeoAutoFitTextView2(context);
            // Positive totals get a leading plus; zero and negative values show the template
            // output unchanged.
            if (getPoints() > 0) {
                pointText.setText(String.format(Locale.ENGLISH, "+%s", points));
            } else {
                pointText.setText(points);
            }
            pointText.setTextColor(Color.parseColor("#858585"));
            pointText.setGravity(Gravity.CENTER);
            pointText.setMaxLines(1);
            pointText.setTypeface(FeoGraphicsHelper.getDefaultFont(context));

            // A zero total leaves pointText unattached. layoutParams still refers to the object
            // passed with the result line, so the else branch widens that line's bottom margin
            // instead.
            if (getPoints() != 0) {
                layoutParams = new LinearLayout.LayoutParams(viewWidthPx, viewHeightPx / 6);
                layoutParams.bottomMargin += largeMargin;
                bodyBase.addView(pointText, layoutParams);
            } else {
                // If there's no points to earn, just put margin on the last
                // text filler.
                layoutParams.bottomMargin += largeMargin;
            }

            // Button.
            TextView rematchTextView = new FeoAutoFitTextView2(context);
            rematchTextView.setText(context.getText(R.string.game_rematch_button).toString().toUpperCase(Locale.ENGLISH));
            rematchTextView.setMaxLines(1);
            int buttonShadow = ContextCompat.getColor(context, R.color.green_action_shadow);
            // Color.rgb rebuilds the shadow colour from its channels, dropping any alpha so the
            // shadow is opaque.
            rematchTextView.setShadowLayer(1, 2, 2, Color.rgb(Color.red(buttonShadow), Color.green(buttonShadow), Color.blue(buttonShadow)));

            rematchTextView.setPadding(smallMargin, smallMargin, smallMargin, smallMargin);

            rematchTextView.setGravity(Gravity.CENTER);
            rematchTextView.setClickable(true);

            Drawable buttonGreen = ContextCompat.getDrawable(context, R.drawable.game_completed_green_button_selector);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rematchTextView.setBackground(buttonGreen);

            } else {
                rematchTextView.setBackgroundDrawable(buttonGreen);

            }

            rematchTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(@NonNull View v) {
                    dialog.handleAction(GameFinishedDialog.GOTO_REMATCH, null);
                }
            });

            // The secondary button is a horizontal LinearLayout. Its text and icon split the width
            // 3:1 through weights on zero-width params.
            ViewGroup statsButton = new LinearLayout(context);
            statsButton.setClickable(true);

            Drawable buttonBlue = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                statsButton.setBackground(buttonBlue);

            } else {
                statsButton.setBackgroundDrawable(buttonBlue);

            }

            statsButton.setPadding(smallMargin, statsButton.getPaddingTop(), smallMargin / 2, statsButton.getPaddingBottom());

            ImageView imageView = new ImageView(context);

            TextView statsTextView = new FeoAutoFitTextView2(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 3;
            statsButton.addView(statsTextView, params);

            statsTextView.setMaxLines(1);

            // setMarginEnd needs API 17. Older versions set the right margin, which is the same
            // side in left-to-right layouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                ((LayoutParams) statsTextView.getLayoutParams()).setMarginEnd(smallMargin / 2);
            } else {

                ((LayoutParams) statsTextView.getLayoutParams()).rightMargin = smallMargin / 2;
            }
            statsTextView.setGravity(Gravity.CENTER);
            statsTextView.setTextColor(Color.WHITE);
            statsTextView.setPadding(statsTextView.getPaddingLeft(), statsTextView.getPaddingTop() + smallMargin, statsTextView.getPaddingRight(), statsTextView.getPaddingBottom() + smallMargin);

            int textShadow = ContextCompat.getColor(context, R.color.popup_title_shadow);
            // Alpha 60 of 255 keeps the text shadow faint.
            statsTextView.setShadowLayer(1, 2, 2, Color.argb(60, Color.red(textShadow), Color.green(textShadow), Color.blue(textShadow)));
            Drawable icon = null;
            // Review takes priority over brag, and brag over plain stats. Review and stats pass
            // the context to handleAction, while brag passes null.
            if (isShouldViewReview) {
                statsTextView.setText(context.getString(R.string.review_rate).toUpperCase(Locale.ENGLISH));
                icon = ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_rate_icon);
                statsTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(@NonNull View v) {
                        dialog.handleAction(GameFinishedDialog.GOTO_REVIEW, context);

                    }
                });
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setPadding(imageView.getPaddingLeft(), imageView.getPaddingTop() + smallMargin, imageView.getPaddingRight(), imageView.getPaddingBottom() + smallMargin);

            } else if (shouldBrag) {
                statsTextView.setText(context.getString(R.string.brag_btn).toUpperCase(Locale.ENGLISH));
                icon = ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_share_icon);
                statsTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(@NonNull View v) {
                        dialog.handleAction(GameFinishedDialog.GOTO_BRAG, null);

                    }
                });
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                imageView.setPadding(imageView.getPaddingLeft(), imageView.getPaddingTop() + smallMargin, imageView.getPaddingRight(), imageView.getPaddingBottom() + smallMargin);

            } else {

                statsTextView.setText(context.getString(R.string.game_your_stats).toUpperCase(Locale.ENGLISH));
                icon = ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_stats_icon);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                statsTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(@NonNull View v) {
                        dialog.handleAction(GameFinishedDialog.GOTO_STATS, context);

                    }
                });
            }

            imageView.setImageDrawable(icon);

            params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            statsButton.addView(imageView, params);

            // The stats and rematch buttons share this params object, so both are 85% of the width
            // and half the header height, with the same bottom margin. Stats is added first and
            // sits above rematch.
            layoutParams = new LinearLayout.LayoutParams((int) (viewWidthPx * 0.85), viewHeightPx / 2);
            layoutParams.bottomMargin += largeMargin;
            bodyBase.addView(statsButton, layoutParams);
            bodyBase.addView(rematchTextView, layoutParams);
        }
        return bodyBase;
    }

    /**
     * Returns an empty string for an unfinished game, since UNFINNISHED falls to the default
     * branch.
     */
    @Override
    public String getGameFinishedMessage(@NonNull Context context) {
        StringBuilder playerHeaderTextBuilder = new StringBuilder();
        switch (getGameResult()) {
            case WIN:
                playerHeaderTextBuilder.append(context.getString(R.string.game_you_won_vs_x, getOpponent().getName()));
                break;
            case DRAW:
                playerHeaderTextBuilder.append(context.getString(R.string.game_you_tied_vs_x, getOpponent().getName()));
                break;
            case LOSS:
                playerHeaderTextBuilder.append(context.getString(R.string.game_you_lost_vs_x, getOpponent().getName()));
                break;
            case GIVE_UP:
                if (opponentGaveUp()) {
                    playerHeaderTextBuilder.append(context.getString(R.string.opponent_gave_up));
                } else if (youGaveUp()) {
                    playerHeaderTextBuilder.append(context.getText(R.string.you_gave_up));
                }
                break;
            case TIMED_OUT:
                // Whoever isMyTurn points to is treated as the one who timed out.
                if (youTimedOut()) {
                    playerHeaderTextBuilder.append(context.getString(R.string.you_timed_out));
                } else if (opponentTimedOut()) {
                    playerHeaderTextBuilder.append(context.getString(R.string.opponent_timed_out));
                }
                break;
            default:
                break;
        }
        return playerHeaderTextBuilder.toString();
    }

    @Override
    public String getGiveupButtonTitle(Context context) {
        return context.getResources().getString(R.string.game_giveup_title);
    }

    @Override
    public String getGiveupDialogTitle(Context context) {
        return context.getString(R.string.game_giveup_title_q);
    }

    @Override
    public User getOpponent() {
        return opponent;
    }

    public void setOpponent(User opponent) {
        this.opponent = opponent;
    }

    public Boolean isRandom() {
        return isRandom;
    }

    public void setRandom(boolean isRandom) {
        this.isRandom = isRandom;
    }

    /**
     * Summed from the rounds on every call rather than read from the myScore field; for example,
     * rounds scoring 2, 3 and 1 give 6.
     */
    @Override
    public int getMyScore() {
        int myScore = 0;
        for (QkRound round : rounds) {
            myScore += round.getMyScore();
        }
        return myScore;
    }

    @Override
    public int getGameStatusFooterLeftButtonVisibility() {
        return View.VISIBLE;
    }

    public void setMyScore(int myScore) {
        this.myScore = myScore;
    }

    @Override
    public int getOpponentScore() {
        int opponentScore = 0;
        for (QkRound round : rounds) {
            opponentScore += round.getOpponentScore();
        }
        return opponentScore;
    }

    public void setOpponentScore(int opponentScore) {
        this.opponentScore = opponentScore;
    }

    /**
     * A cached result is returned only while the state is FINISHED; any other state yields
     * UNFINNISHED. Once computed, the result is not recalculated, so later round changes do not
     * alter it. For example, 12 against 9 caches WIN, and 9 against 9 caches DRAW.
     */
    @Override
    public GameResult getGameResult() {
        if (!gameState.equals(GameState.FINISHED)) {
            return GameResult.UNFINNISHED;

        } else if (gameResult == null) {

            int myScore = getMyScore();
            int opponentScore = getOpponentScore();

            if (myScore > opponentScore) {
                gameResult = GameResult.WIN;
            } else if (myScore < opponentScore) {
                gameResult = GameResult.LOSS;
            } else {
                gameResult = GameResult.DRAW;
            }
        }
        return gameResult;
    }

    public void setGameResult(GameResult gameResult) {
        this.gameResult = gameResult;
    }

    /**
     * True once this player has answered the current round. Calling it also refreshes the round
     * field through getCurrentRound.
     */
    private boolean isMyTurnFinished() {
        QkRound round = getCurrentRound();
        return round.userHasAnsweredQuestions();
    }

    /**
     * Finished means the last round is reached and complete, or the result is a give-up or
     * timeout. With nRounds 6, a finished round 6 gives true. If round 5 is finished but round 6
     * is open, the round becomes 6 and the result is false.
     */
    private boolean isGameFinished() {
        QkRound round = getCurrentRound();

        boolean gameIsFinished = getRound() == getnRounds() && round.isRoundFinished();
        boolean prematurelyEnded = gamePrematuerlyEnded();

        return prematurelyEnded || gameIsFinished;
    }

    /**
     * Checks in priority order: a pending sync first, then a finished game (rematch), then this
     * player's move, and otherwise waiting.
     */
    @Override
    public int getInGameState() {
        return isInSyncstate() ? R.attr.state_synch : isGameFinished() ? R.attr.state_rematch : isMyTurn() ? R.attr.state_play : R.attr.state_wait;

    }

    /**
     * Starts from the cached round rather than the first, so the index only moves back through
     * setRound, and it skips finished rounds. Past the last round it clamps to the final one: with
     * nRounds 6 and all six finished, the index reaches 6 and drops to 5. For example, round 0
     * with rounds 1 and 2 finished gives index 2 and stores round 3.
     */
    @Override
    public QkRound getCurrentRound() {

        int theRound = (round == 0) ? 0 : round - 1;
        while (theRound < rounds.size() && rounds.get(theRound).isRoundFinished()) {
            theRound++;
        }

        if (theRound == getnRounds()) {
            theRound--;
        }

        setRound(theRound + 1);
        return rounds.get(theRound);
    }

    @Override
    public int getRound() {
        // refreshes the round field
        getCurrentRound();
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    /**
     * Parsed as needsSyncing || (isMyTurn && !isMyTurnFinished()). A pending sync reports this
     * player's turn even after they answered. Otherwise the turn ends as soon as the current round
     * is answered.
     */
    @Override
    public boolean isMyTurn() {
        return needsSyncing || isMyTurn && !isMyTurnFinished();
    }

    @Override
    public boolean shouldShowGameFinishedDialog() {
        return getGameState() == GameState.FINISHED;
    }

    public void setMyTurn(boolean isMyTurn) {
        this.isMyTurn = isMyTurn;
    }

    /**
     * Same as isMyTurn without the sync override.
     */
    @Override
    public boolean readyForUpdate() {
        return isMyTurn && !isMyTurnFinished();
    }

    /**
     * Category selection is due whenever the current round has no chosen category yet.
     */
    @Override
    public boolean shouldChooseCategoryState() {
        return !getCurrentRound().isCategoryChosen();
    }

    @Override
    public boolean shouldAlwaysShowStats() {
        return false;
    }

    /**
     * True while needsSyncing is set and this player has already answered the current round.
     */
    @Override
    public boolean isInSyncstate() {

        return isNeedsSyncing() && isMyTurnFinished();
    }

    public void acceptInvitation() {
        this.acceptedInvitation = true;
    }

    @Override
    public void declineInvitation() {
        this.acceptedInvitation = false;
    }

    public void giveUp() {
        this.haveGivenUp = true;
    }

    /**
     * Starts from 1, which covers MY_TURN, OPPONENT_TURN and an accepted INVITE. FINISHED becomes
     * 2, or 5 for a give-up and 6 for a timeout. A declined or unaccepted invite becomes -1, and
     * WAITING_ACCEPT becomes 0. A local giveUp call overrides all of these with -2.
     */
    public int getGameStateOnServerFormat() {
        int gameStateOnServerFormat = 1;

        switch (getGameState()) {
            case FINISHED:
                gameStateOnServerFormat = 2;

                if (getGameResult() == GameResult.GIVE_UP) {
                    gameStateOnServerFormat = 5;
                }
                if (getGameResult() == GameResult.TIMED_OUT) {
                    gameStateOnServerFormat = 6;
                }

                break;
            case INVITE:
                if (acceptedInvitation) {
                    gameStateOnServerFormat = 1;
                } else {
                    gameStateOnServerFormat = -1;
                }
                break;
            case WAITING_ACCEPT:
                gameStateOnServerFormat = 0;
                break;
            case DECLINED:
                gameStateOnServerFormat = -1;
                break;
        }

        if (haveGivenUp) {
            gameStateOnServerFormat = -2;
        }

        return gameStateOnServerFormat;

    }

    /**
     * Reads the isMyTurn field, not isMyTurn(), so setMyTurn must run first. Code 0 becomes INVITE
     * when it is this player's turn and WAITING_ACCEPT otherwise. Codes 1, 4 and 10 map to a turn
     * state, and -3 to DECLINED or WAITING_ACCEPT, in the same way. Any code not listed leaves the
     * state null.
     */
    public void setGameStateFromServerFormat(int gameState) {
        GameState QkGameState = null;

        switch (gameState) {
            case 1:
            case 4:
            case 10:
                QkGameState = isMyTurn ? GameState.MY_TURN : GameState.OPPONENT_TURN;
                break;

            case 0:
                QkGameState = isMyTurn ? GameState.INVITE : GameState.WAITING_ACCEPT;
                break;

            case -1:
                QkGameState = GameState.DECLINED;
                break;
            // Timeout and give-up codes fix gameResult here, so getGameResult skips the score
            // comparison. Codes 2 and 3 leave it to be computed.
            case 6:
            case 7:
                QkGameState = GameState.FINISHED;
                gameResult = GameResult.TIMED_OUT;
                break;
            case -3:
                QkGameState = isMyTurn ? GameState.DECLINED : GameState.WAITING_ACCEPT;
                break;
            case -2:
            case 5:
                QkGameState = GameState.FINISHED;
                gameResult = GameResult.GIVE_UP;
                break;

            // Code 3 is a finished game with its result marked seen, so shouldShowResult returns
            // false for it.
            case 3:
                setHaveSeenFinalResult(true);
                // falls through
            case 2:
                QkGameState = GameState.FINISHED;
                break;
        }

        setGameState(QkGameState);
    }

    /**
     * Each server-format string is the rounds' fragments concatenated in round order; with no
     * rounds it is empty.
     */
    public String getMyanswersOnServerFormat() {
        String ans = "";
        for (QkRound round : rounds) {
            ans += round.getMyAnswersOnServerFormat();
        }
        return ans;
    }

    public String getOpponentanswersOnServerFormat() {
        String ans = "";
        for (QkRound round : rounds) {
            ans += round.getOpponentAnswersOnServerFormat();
        }
        return ans;
    }

    public String getMyQuestionTypesOnServerFormat() {
        String ans = "";
        for (QkRound round : rounds) {
            ans += round.getQuestionTypesOnServerFormat();
        }
        return ans;
    }

    public String getOpponentQuestionTypesOnServerFormat() {
        String ans = "";
        for (QkRound round : rounds) {
            ans += round.getOpponentQuestionTypesOnServerFormat();
        }

        return ans;
    }

    public String getCategoryChoicesOnServerFormat() {
        String ans = "";
        for (QkRound round : rounds) {
            ans += round.getCategoryChoiceOnServerFormat();
        }

        return ans;
    }

    /**
     * Only finished, unseen results are shown. For a give-up the result is also hidden from the
     * player who gave up. For a timeout youGaveUp is false, so only the first condition counts.
     */
    @Override
    public boolean shouldShowResult() {
        boolean shouldShow = gameState == GameState.FINISHED && !haveSeenFinalResult;
        GameResult gameResult = getGameResult();

        if (gameResult == GameResult.GIVE_UP || gameResult == GameResult.TIMED_OUT) {
            shouldShow = shouldShow && !youGaveUp();
        }

        return shouldShow;
    }

    @Override
    public boolean isHaveQuestions() {
        return haveQuestions;
    }

    public void setHaveQuestions(boolean haveQuestions) {
        this.haveQuestions = haveQuestions;
    }

    @Override
    public boolean isHaveUnreadMessages() {
        return haveUnreadMessages;
    }

    @Override
    public void setHaveUnreadMessages(boolean haveUnreadMessages) {
        this.haveUnreadMessages = haveUnreadMessages;
    }

    /**
     * Compares the sender of the last stored message in this conversation with userId; a null list
     * gives false.
     */
    @Override
    public boolean calculateIsLastMessageMine(Context context, long userId, long opponentId) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        List<QkMessage> messages = databaseHandler.getMessages(userId, opponentId);

        return messages != null && messages.get(messages.size() - 1).getFromId() == userId;
    }

    public boolean isHaveSeenFinalResult() {
        return haveSeenFinalResult;
    }

    /**
     * One-way: passing false is ignored, so once seen, the flag stays set for this object.
     */
    @Override
    public void setHaveSeenFinalResult(boolean haveSeenFinalResult) {
        if (haveSeenFinalResult) {
            this.haveSeenFinalResult = true;
        }
    }

    /**
     * Flattens each round's list into one list in round order; for example, rounds [1,2] and [3]
     * give [1,2,3].
     */
    public ArrayList<Integer> getMyQuestionTypes() {
        ArrayList<Integer> ans = new ArrayList<>();
        for (QkRound round : rounds) {
            ArrayList<Integer> roundQuestionTypes = round.getMyQuestionTypesOnGAEFormat();
            ans.addAll(roundQuestionTypes);
        }
        return ans;
    }

    public ArrayList<Integer> getMyanswers() {
        ArrayList<Integer> ans = new ArrayList<>();
        for (QkRound round : rounds) {
            ArrayList<Integer> roundanswers = round.getMyAnswersOnGAEFormat();
            ans.addAll(roundanswers);
        }
        return ans;
    }

    /**
     * Differs from isActiveGame only by including WAITING_ACCEPT.
     */
    @Override
    public boolean isActiveOrPendingGame() {
        GameState gameState = getGameState();
        return gameState == GameState.INVITE || gameState == GameState.WAITING_ACCEPT || gameState == GameState.MY_TURN || gameState == GameState.OPPONENT_TURN;
    }

    @Override
    public boolean isActiveGame() {
        GameState state = getGameState();

        return state == GameState.INVITE || state == GameState.MY_TURN || state == GameState.OPPONENT_TURN;
    }

    public boolean isWaitingForAccept() {
        GameState state = getGameState();

        return state == GameState.WAITING_ACCEPT;
    }

    /**
     * Relies on youPrematuerlyEnded to say which side ended a GIVE_UP game; opponentGaveUp is its
     * complement.
     */
    @Override
    public boolean youGaveUp() {
        return getGameResult() == GameResult.GIVE_UP && youPrematuerlyEnded;
    }

    @Override
    public boolean shouldShowFlagOnStats() {
        return false;
    }

    @Override
    public boolean opponentGaveUp() {
        return getGameResult() == GameResult.GIVE_UP && !youPrematuerlyEnded;
    }

    /**
     * Uses isMyTurn(), so a pending sync also counts as this player's turn and attributes the
     * timeout to them.
     */
    @Override
    public boolean youTimedOut() {
        return getGameResult() == GameResult.TIMED_OUT && isMyTurn();
    }

    @Override
    public boolean opponentTimedOut() {
        return getGameResult() == GameResult.TIMED_OUT && !isMyTurn();
    }

    /**
     * Covers both early endings; isGameFinished treats either as the end of the game, however many
     * rounds were played.
     */
    @Override
    public boolean gamePrematuerlyEnded() {
        GameResult res = getGameResult();
        return GameResult.TIMED_OUT == res || res == GameResult.GIVE_UP;
    }

    /**
     * Only the rounds are described; a null rounds list gives an empty string.
     */
    @Override
    public String toString() {
        String rounds = "";
        if (this.rounds != null) {
            rounds = this.rounds.toString();
        }

        return rounds;
    }

    @Override
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {

        this.mode = mode;
    }

    /**
     * One inner list per question, taken from rounds whose category is chosen, in round then
     * question order. Rounds without a chosen category add nothing, so positions in the list do
     * not map to fixed rounds.
     */
    @Override
    public ArrayList<ArrayList<QkLifeline>> getMyLifelines() {
        ArrayList<ArrayList<QkLifeline>> ans = new ArrayList<>();
        for (QkRound qkRound : rounds) {
            if (qkRound.isCategoryChosen()) {
                QkQuestionSet qkQuestionSet = qkRound.getChosenQuestionSet();
                List<Question> questions = qkQuestionSet.getQuestions();
                for (Question qkQuestion : questions) {
                    ans.add(qkQuestion.getMyLifelines());
                }
            }
        }
        return ans;
    }

    /**
     * Null in normal mode. Otherwise it is a JSON array with one inner array per question; for
     * example, two questions where only the first has one lifeline give [[{...}],[]].
     */
    public String getMyLifelinesOnServerFormat() {
        String lifelinesOnServerFormat = null;
        if (getMode() == GAME_MODE_NORMAL) {
            return lifelinesOnServerFormat;
        }
        ArrayList<ArrayList<QkLifeline>> myLifelines = getMyLifelines();
        JSONArray jsonLifelineArray = new JSONArray();
        for (ArrayList<QkLifeline> qkQuestionLifelines : myLifelines) {
            JSONArray jsonLifelineQuestionArray = new JSONArray();
            for (QkLifeline qkLifeline : qkQuestionLifelines) {
                JSONObject jsonLifeline = qkLifeline.toServerFormat();
                jsonLifelineQuestionArray.put(jsonLifeline);
            }
            jsonLifelineArray.put(jsonLifelineQuestionArray);
        }
        lifelinesOnServerFormat = jsonLifelineArray.toString();

        return lifelinesOnServerFormat;
    }

    /**
     * Returns the stored string only in lifeline mode.
     */
    public String getOpponentLifelines() {
        return (getMode() == GAME_MODE_NORMAL) ? null : opponentLifelines;
    }

    public void setOpponentLifelines(String opponentLifelines) {
        this.opponentLifelines = opponentLifelines;
    }

    public long getUnsyncedCoins() {
        return unsyncedCoins;
    }

    /**
     * The int argument widens to long.
     */
    public void setUnsyncedCoins(int qkCoinUnsyncedAmount) {
        this.unsyncedCoins = qkCoinUnsyncedAmount;
    }

    /**
     * Adds to the running total; a negative amount lowers it.
     */
    @Override
    public void updateUnsyncedCoins(long amount) {
        this.unsyncedCoins += amount;
    }

    @Override
    public ArrayList<Integer> getOpponentFreeLifelines() {
        return opponentFreeLifelines;
    }

    @Override
    public ArrayList<Integer> getMyFreeLifelines() {
        return myFreeLifelines;
    }

    public String getOpponentFreeLifelinesOnServerFormat() {
        return (getMode() == GAME_MODE_NORMAL) ? null : getFreeLifelinesOnServerFormat(opponentFreeLifelines);
    }

    public String getMyFreeLifelinesOnServerFormat() {
        return (getMode() == GAME_MODE_NORMAL) ? null : getFreeLifelinesOnServerFormat(myFreeLifelines);

    }

    /**
     * Joins the values with commas and no trailing separator: [3,1,2] gives "3,1,2", an empty list
     * gives an empty string and null gives null. It does not check the mode itself.
     */
    public String getFreeLifelinesOnServerFormat(ArrayList<Integer> lifelines) {
        String lifelinesOnServerFormat = null;
        if (lifelines == null) {
            return lifelinesOnServerFormat;
        }

        StringBuilder toServerFormatBuilder = new StringBuilder();
        for (int i = 0; i < lifelines.size(); i++) {
            Integer s = lifelines.get(i);
            toServerFormatBuilder.append(s);
            if (i != lifelines.size() - 1) {
                toServerFormatBuilder.append(",");
            }
        }

        lifelinesOnServerFormat = toServerFormatBuilder.toString();

        return lifelinesOnServerFormat;
    }

    @Override
    public boolean isImageQuestionDisabled() {
        return isImageQuestionDisabled;
    }

    /**
     * A setter that shares the getter's name, as the overridden Game method declares it.
     */
    @Override
    public void isImageQuestionDisabled(boolean value) {
        this.isImageQuestionDisabled = value;
    }
}
