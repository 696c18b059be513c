/*
 * Holds one alternative's text, server index and percentage, and treats index 0 as the correct
 * one. Equality and hash use the index and text, not the percentage.
 */
package se.brisatra.quizkampen.act.game;

import android.text.TextUtils;

import se.brisatra.quizkampen.modelinterfaces.Alternative;

/**
 * One answer alternative of a question. The server (and the database) always put
 * the correct alternative at index 0; 8 and 9 are the disrupted and timed out cases.
 */
public class QuestionAlternative implements Alternative {
    private String alternative;
    private int serverIndex;
    private int percentage;

    public QuestionAlternative(String alternative, int serverIndex) {
        // The percentage defaults to 0.
        this(alternative, serverIndex, 0);
    }

    public QuestionAlternative(String alternative, int serverIndex, int percentage) {
        this.alternative = alternative;
        this.serverIndex = serverIndex;
        this.percentage = percentage;
    }

    @Override
    public boolean isCorrectAnswer() {
        return serverIndex == 0;
    }

    @Override
    public String getAlternative() {
        return alternative;
    }

    @Override
    public int getPercentage() {
        return percentage;
    }

    @Override
    public int getServerIndex() {
        return serverIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QuestionAlternative)) {
            return false;
        }
        QuestionAlternative that = (QuestionAlternative) o;
        // TextUtils.equals treats two null texts as equal.
        return serverIndex == that.serverIndex && TextUtils.equals(alternative, that.alternative);
    }

    @Override
    public int hashCode() {
        // Matches equals: an equal index and text give equal hashes, and a null text adds 0.
        return 31 * serverIndex + (alternative == null ? 0 : alternative.hashCode());
    }
}
