/*
 * Sorts category statistics by correct-answer frequency, highest first, by negating the natural
 * Double comparison.
 */
package se.brisatra.quizkampen.act.stats;

import java.util.Comparator;

public class QkCategoryStatComparator implements Comparator<QkCategoryStats> {

    @Override
    public int compare(QkCategoryStats catStat1, QkCategoryStats catStat2) {

        Double cf = catStat1.getCorrectFrequency();
        return -cf.compareTo(catStat2.getCorrectFrequency());
    }
}
