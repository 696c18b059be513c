/*
 * One answer option: text, whether correct, percentage and server index.
 */
package se.brisatra.quizkampen.modelinterfaces;

public interface Alternative {
    public boolean isCorrectAnswer();

    public String getAlternative();

    public int getPercentage();

    public int getServerIndex();
}
