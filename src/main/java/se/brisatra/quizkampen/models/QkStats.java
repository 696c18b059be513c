/*
 * Holds the percentage of players who chose each alternative: the correct one and three wrong
 * ones. The values are written through the public fields and read through the Stats getters, and
 * nothing checks that they add up to 100.
 */
package se.brisatra.quizkampen.models;

import se.brisatra.quizkampen.modelinterfaces.Stats;

public class QkStats implements Stats {
    public int correctAnswerPercent;
    public int wrong1AnswerPercent;
    public int wrong2AnswerPercent;
    public int wrong3AnswerPercent;

    @Override
    public int getCorrectAnswerPercent()
    {
        return correctAnswerPercent;
    }
    @Override
    public int getWrong1AnswerPercent()
    {
        return wrong1AnswerPercent;
    }
    @Override
    public int getWrong2AnswerPercent()
    {
        return wrong2AnswerPercent;
    }
    @Override
    public int getWrong3AnswerPercent()
    {
        return wrong3AnswerPercent;
    }
}
