package se.brisatra.quizkampen.helpers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class DateHelper {
    private DateHelper() {
    }

    /**
     * @return the number of whole days from from to to (negative when to is earlier)
     */
    public static int daysBetween(Calendar from, Calendar to) {
        return (int) TimeUnit.MILLISECONDS.toDays(to.getTimeInMillis() - from.getTimeInMillis());
    }
}
