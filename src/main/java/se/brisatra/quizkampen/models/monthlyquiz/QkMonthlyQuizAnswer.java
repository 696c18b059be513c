/*
 * Holds one monthly-quiz answer: the chosen option index, the elapsed time and a timestamp string,
 * mapped by Gson to the answer, time and timestamp keys.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QkMonthlyQuizAnswer implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("answer")
    private int index;
    @SerializedName("time")
    private float elapsedTime;
    @SerializedName("timestamp")
    private String answerTimestamp;

    /**
     * Package-private, so only monthlyquiz classes build answers directly.
     */
    QkMonthlyQuizAnswer(int index, float elapsedTime, String answerTimestamp) {
        this.index = index;
        this.elapsedTime = elapsedTime;
        this.answerTimestamp = answerTimestamp;
    }

    public int getIndex() {
        return index;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }
}
