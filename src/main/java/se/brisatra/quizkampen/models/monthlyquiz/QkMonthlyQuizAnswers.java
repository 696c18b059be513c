/*
 * Holds a player's monthly-quiz submission: the answer list, a give-up flag and a finish date,
 * read and written by Gson and by Java serialization.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class QkMonthlyQuizAnswers implements Serializable {

    public static final long serialVersionUID = 5L;

    @SerializedName("finish_date")
    private Date finishDate;
    @SerializedName("give_up")
    private boolean giveUp;
    @SerializedName("answers")
    private ArrayList<QkMonthlyQuizAnswer> answers;

    public boolean didGiveUp() {
        return giveUp;
    }

    /**
     * One-way: nothing here clears the flag once it is set.
     */
    public void giveUp() {
        giveUp = true;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public ArrayList<QkMonthlyQuizAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(@NonNull ArrayList<QkMonthlyQuizAnswer> answers) {
        this.answers = answers;
    }

    /**
     * Returns the same finishDate field as getFinishDate; setSubmissionDate writes it.
     */
    public Date getSubmissionDate() {
        return finishDate;
    }

    public void setSubmissionDate(@NonNull Date date) {
        finishDate = date;
    }
}
