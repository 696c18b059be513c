/*
 * Keeps the question sets offered in a round and the one chosen, and derives from the chosen set
 * the round's state, both players' scores, and the strings and lists sent to the servers. Until
 * setChosenQuestionSet is called, every query reports not answered, a zero score, an empty string
 * or an empty list. roundNbr stays 0 until it is set.
 */
package se.brisatra.quizkampen.act.game;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Question;

/**
 * One round of a game: the category alternatives (question sets) offered and the one chosen.
 */
public class QkRound {
    private ArrayList<QkQuestionSet> questionSets;
    private QkQuestionSet chosenQuestionSet;
    private int roundNbr;

    public QkRound(ArrayList<QkQuestionSet> questionSets) {
        this.questionSets = questionSets;
    }

    public int getRoundNbr() {
        return roundNbr;
    }

    public void setRoundNbr(int roundNbr) {
        this.roundNbr = roundNbr;
    }

    public ArrayList<QkQuestionSet> getQuestionSets() {
        return questionSets;
    }

    public QkQuestionSet getChosenQuestionSet() {
        return chosenQuestionSet;
    }

    public void setChosenQuestionSet(QkQuestionSet chosenQuestionSet) {
        this.chosenQuestionSet = chosenQuestionSet;
    }

    public boolean isCategoryChosen() {
        return chosenQuestionSet != null;
    }

    public boolean userHasAnsweredQuestions() {
        return isCategoryChosen() && chosenQuestionSet.userHasAnsweredQuestions();
    }

    public boolean opponentHasAnsweredQuestions() {
        return isCategoryChosen() && chosenQuestionSet.opponentHasAnsweredQuestions();
    }

    public boolean isRoundFinished() {
        // Needs a chosen set in which both players are past NOT_ANSWERED on every question.
        return userHasAnsweredQuestions() && opponentHasAnsweredQuestions();
    }

    public int getMyScore() {
        return getScore(false);
    }

    public int getOpponentScore() {
        return getScore(true);
    }

    /**
     * Counts one side's correct answers in the chosen set; e.g. three questions of which the first
     * and third were answered correctly give 2.
     */
    private int getScore(boolean opponent) {
        int score = 0;
        if (isCategoryChosen()) {
            for (Question q : chosenQuestionSet.getQuestions()) {
                if ((opponent ? q.getOpponentAnswer() : q.getMyAnswer()).isCorrect()) {
                    score++;
                }
            }
        }
        return score;
    }

    /** 0 = my answers, 1 = opponent's answers, 2 = my question types, 3 = opponent's question types. */
    private String onServerFormat(int what) {
        StringBuilder sb = new StringBuilder();
        if (isCategoryChosen()) {
            for (Question q : chosenQuestionSet.getQuestions()) {
                // Any value other than 0, 1 or 2 falls through to the opponent's types. The pieces
                // are joined with no separator.
                sb.append(what == 0 ? q.getMyAnswerOnServerFormat() : what == 1 ? q.getOpponentAnswerOnServerFormat()
                        : what == 2 ? q.getMyTypeOnServerFormat() : q.getOpponentTypeOnServerFormat());
            }
        }
        return sb.toString();
    }

    public String getMyAnswersOnServerFormat() {
        return onServerFormat(0);
    }

    public String getOpponentAnswersOnServerFormat() {
        return onServerFormat(1);
    }

    public String getQuestionTypesOnServerFormat() {
        return onServerFormat(2);
    }

    public String getOpponentQuestionTypesOnServerFormat() {
        return onServerFormat(3);
    }

    public String getCategoryChoiceOnServerFormat() {
        // The chosen set's index as digits, e.g. "2" for the third alternative, or an empty string
        // before a choice.
        return isCategoryChosen() ? String.valueOf(chosenQuestionSet.getIndex()) : "";
    }

    public ArrayList<Integer> getMyAnswersOnGAEFormat() {
        return onGaeFormat(true);
    }

    public ArrayList<Integer> getMyQuestionTypesOnGAEFormat() {
        return onGaeFormat(false);
    }

    /**
     * Collects either my answers or my used types; a question whose value is null is skipped, so
     * the list can be shorter than the set.
     */
    private ArrayList<Integer> onGaeFormat(boolean answers) {
        ArrayList<Integer> list = new ArrayList<>();
        if (isCategoryChosen()) {
            for (Question q : chosenQuestionSet.getQuestions()) {
                Integer value = answers ? q.getMyAnswerOnGAEFormat() : q.getMyUsedTypeOnGaeFormat();
                if (value != null) {
                    list.add(value);
                }
            }
        }
        return list;
    }
}
