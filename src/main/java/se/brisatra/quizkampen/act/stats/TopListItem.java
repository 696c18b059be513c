/*
 * Holds one leaderboard row: the user shown and the display value string, plus a submission date
 * and an integer score that only the four-argument constructor sets.
 */
package se.brisatra.quizkampen.act.stats;

import java.util.Date;

import se.brisatra.quizkampen.models.User;

public class TopListItem {
	private User opponent;
	private String value;
    private Date submissionDate;
    private int score;
	
	/**
	 * With this constructor, submissionDate stays null and score stays 0.
	 */
	public TopListItem(String value, User opponent) {
        this.opponent = opponent;
		this.value = value;
	}

    public TopListItem(String value, User opponent, Date submissionDate, int score) {
        this.opponent = opponent;
        this.value = value;
        this.submissionDate = submissionDate;
        this.score = score;
    }
	
	public User getOpponent() {
		return opponent;
	}

    public String getValue() {
        return value;
    }

    public Date getSubmissionDate() {
        return this.submissionDate;
    }

    public int getScore() {
        return score;
    }
}
