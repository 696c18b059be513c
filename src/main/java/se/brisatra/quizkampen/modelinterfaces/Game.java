/*
 * Contract for one match as the screens see it: turn and lifecycle state, give-up and time-out
 * outcomes, the finished-game title, message and body view, rounds, lifelines, scores, elapsed
 * time, unread-message and sync flags, and how the match fills a game-table cell. Callers read
 * state through the getters and boolean queries and push changes back through the setters, the
 * give-up and decline calls and saveGame.
 */
package se.brisatra.quizkampen.modelinterfaces;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.User;

public interface Game {
    int getInGameState();

    int getGameStatusFooterLeftButtonVisibility();

    boolean isInSyncstate();

    void setNeedsSyncing(boolean needsSyncing);

    boolean shouldAlwaysShowStats();

    boolean shouldChooseCategoryState();

    boolean calculateIsLastMessageMine(Context context, long userId, long messageTs);

    GameState getGameState();

    void setGameState(GameState gameState);

    User getOpponent();


    /* GIVE UP */
    boolean youGaveUp();

    boolean opponentGaveUp();

    boolean opponentTimedOut();

    boolean youTimedOut();

    GameResult getGameResult();

    String getGameFinishedTitle(Context c);

    String getGameFinishedMessage(Context c);

    /**
     * Builds the View shown inside the finished-game dialog; the caller passes whether stats
     * should be shown and whether the match is a draw, plus the dialog and the user it is built
     * for.
     */
    View getGameFinishedBody(Context c, boolean shouldShowStats, boolean isItaDraw, GameFinishedDialog gameFinishedDialog, User user);

    void setHaveSeenFinalResult(boolean haveSeenFinalResult);

    ArrayList<QkRound> getRounds();

    int getRound();

    QkRound getCurrentRound();

    void updateUnsyncedCoins(long newCoins);

    int getMode();

    /**
     * A list of lifeline lists, unlike the flat lists of free lifelines.
     */
    ArrayList<ArrayList<QkLifeline>> getMyLifelines();

    ArrayList<Integer> getMyFreeLifelines();

    void setHaveUnreadMessages(boolean haveUnreadMessages);

    boolean isHaveUnreadMessages();

    long getId();
    String getStringId();

    boolean isActiveOrPendingGame();

    boolean isMyTurn();

    boolean isActiveGame();

    boolean isHaveQuestions();

    boolean gamePrematuerlyEnded();

    String getGiveupText(Context context);

    String getGiveupDialogTitle(Context context);

    String getGiveupButtonTitle(Context context);

    void onBackPressed(AnswerQuestionView mainView);

    boolean readyForUpdate();

    void declineInvitation();

    void giveUpCallback(Context c, User opponent, GiveUpDialogListener giveUpDialogListener);

    int getMyScore();

    int getOpponentScore();

    ArrayList<Integer> getOpponentFreeLifelines();

    void setPoints(int points);

    int getPoints();

    String getElapsedTimeString(Context context);

    int getElapsedTime();

    boolean isImageQuestionDisabled();

    /**
     * Same name as the query above but takes a boolean, so it acts as the setter for that flag.
     */
    void isImageQuestionDisabled(boolean imageQuestionDisabled);

    boolean shouldShowResult();

    boolean shouldShowFlagOnStats();

    boolean shouldShowGameFinishedDialog();

    void saveGame(Context c, User user);

    void renderGameTableCell(GameTableAdapter.ViewHolder holder, GameTableCell cell, User user);
}
