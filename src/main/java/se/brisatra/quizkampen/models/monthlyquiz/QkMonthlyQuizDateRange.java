/*
 * Holds a lower and an upper date for a monthly quiz, filled by Gson from the lower and upper
 * keys.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class QkMonthlyQuizDateRange implements Serializable {

    public static final long serialVersionUID = 3L;

    @SerializedName("lower")
    private Date lower;
    @SerializedName("upper")
    private Date upper;

    public Date getLower() {
        return lower;
    }

    public Date getUpper() {
        return upper;
    }
}
