/*
 * Answer distribution for a question, in whole percent: the correct alternative and three wrong
 * ones.
 */
package se.brisatra.quizkampen.modelinterfaces;

public interface Stats {
    public int getCorrectAnswerPercent();

    public int getWrong1AnswerPercent();

    public int getWrong2AnswerPercent();

    public int getWrong3AnswerPercent();
}
