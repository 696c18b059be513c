/*
 * Carries one game's data from the server response until QkGameTableHelper merges it with the
 * stored game. All fields are public and mutable. The single constructor stores every argument as
 * given, with no copying or validation, so the lists and the opponent object stay shared with
 * whoever built them.
 */
package se.brisatra.quizkampen.connection.common;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

/**
 * A game as the server sent it, before it is merged with the stored game (QkGameTableHelper).
 */
public class QkGameAttributes {
    /**
     * This is the caller's list object, so changes made through either reference show in both.
     */
    public ArrayList<QkQuestion> questions;
    public ArrayList<QkMessage> messages;
    public long id;
    public int nCategoryAlt;
    public int nRounds;
    public int nQuestionsPerRound;
    /**
     * The chosen categories, answers, lifelines and question types arrive as strings and are kept
     * unparsed here; readers must parse them.
     */
    public String choosenCategories;
    public List<QkCategory> categoryList;
    public String opponentanswers;
    public String myanswers;
    public int gameStatus;
    public boolean isMyTurn;
    public int elapsedHours;
    public User opponent;
    public int myPoints;
    public long userId;
    /**
     * haveUnreadMessages keeps whatever the caller passed, including null. youGaveUp and showGift
     * come from primitive parameters, so they are non-null after construction. isRandomGame is not
     * a constructor parameter and stays null until something assigns it.
     */
    public Boolean haveUnreadMessages;
    public Boolean youGaveUp;
    public Boolean showGift;
    public Boolean isRandomGame;
    public int mode;
    public String myLifelines;
    public String opponentLifelines;
    public long unsyncedCoins;
    public String myFreeLifelines;
    public String opponentFreeLifelines;
    public String myQuestionTypes;
    public String opponentQuestionTypes;
    public boolean isImageQuestionDisabled;

    /**
     * Many neighboring parameters share a type, so swapped arguments still compile. Note that the
     * answers come opponent first and then mine, while the lifelines, free lifelines and question
     * types come mine first.
     */
    public QkGameAttributes(ArrayList<QkQuestion> questions, ArrayList<QkMessage> messages, long id,
                            int nCategoryAlt, int nRounds, int nQuestionsPerRound, String choosenCategories,
                            List<QkCategory> categoryList, String opponentAnswers, String myAnswers, int gameStatus,
                            boolean isMyTurn, int elapsedMinutes, User opponent, int myPoints, long userId,
                            Boolean haveUnreadMessages, boolean youGaveUp, boolean showGift, int mode,
                            String myLifelines, String opponentLifelines, long unsyncedCoins,
                            String myFreeLifelines, String opponentFreeLifelines, String myQuestionTypes,
                            String opponentQuestionTypes, boolean isImageQuestionDisabled) {
        this.questions = questions;
        this.messages = messages;
        this.id = id;
        this.nCategoryAlt = nCategoryAlt;
        this.nRounds = nRounds;
        this.nQuestionsPerRound = nQuestionsPerRound;
        this.choosenCategories = choosenCategories;
        this.categoryList = categoryList;
        this.opponentanswers = opponentAnswers;
        this.myanswers = myAnswers;
        this.gameStatus = gameStatus;
        this.isMyTurn = isMyTurn;
        this.elapsedHours = elapsedMinutes;
        this.opponent = opponent;
        this.myPoints = myPoints;
        this.userId = userId;
        this.haveUnreadMessages = haveUnreadMessages;
        this.youGaveUp = youGaveUp;
        this.showGift = showGift;
        this.mode = mode;
        this.myLifelines = myLifelines;
        this.opponentLifelines = opponentLifelines;
        this.unsyncedCoins = unsyncedCoins;
        this.myFreeLifelines = myFreeLifelines;
        this.opponentFreeLifelines = opponentFreeLifelines;
        this.myQuestionTypes = myQuestionTypes;
        this.opponentQuestionTypes = opponentQuestionTypes;
        this.isImageQuestionDisabled = isImageQuestionDisabled;
    }
}
