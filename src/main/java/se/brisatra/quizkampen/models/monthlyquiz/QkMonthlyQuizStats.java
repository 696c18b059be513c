/*
 * Holds the percentage of players who chose each of a monthly quiz question's four alternatives.
 * The fields are filled from JSON keys through Gson, and the Stats getters return them unchanged.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.brisatra.quizkampen.modelinterfaces.Stats;

public class QkMonthlyQuizStats implements Stats, Serializable {

    /**
     * Fixed so that instances stored in serialized form, such as the question's stats BLOB column,
     * stay readable while the field layout remains compatible.
     */
    public static final long serialVersionUID = 4L;

    @SerializedName("correct_answer_percent")
    public int correctAltPercentage;

    @SerializedName("wrong1_answer_percent")
    public int firstWrongAltPercentage;

    @SerializedName("wrong2_answer_percent")
    public int secondWrongAltPercentage;

    @SerializedName("wrong3_answer_percent")
    public int thirdWrongAltPercentage;

    @Override
    public int getCorrectAnswerPercent() {
        return correctAltPercentage;
    }

    @Override
    public int getWrong1AnswerPercent() {
        return firstWrongAltPercentage;
    }

    @Override
    public int getWrong2AnswerPercent() {
        return secondWrongAltPercentage;
    }

    @Override
    public int getWrong3AnswerPercent() {
        return thirdWrongAltPercentage;
    }
}
