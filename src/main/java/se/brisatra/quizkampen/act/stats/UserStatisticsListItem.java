/*
 * Immutable row data for one opponent: the user and the win, loss and draw counts as display
 * strings, plus a total game count that alone can be changed.
 */
package se.brisatra.quizkampen.act.stats;

import se.brisatra.quizkampen.models.User;

public class UserStatisticsListItem {
	private User opponent;
	private String wins;
	private String losses;
	private String draws;
	private int totalNofGames;

	/**
	 * Argument order is total, wins, losses, draws, opponent; it differs from the field order, so
	 * swapped strings would go unnoticed.
	 */
	public UserStatisticsListItem( int totalNofGames, String wins, String losses, String draws, User opponent) {

		this.opponent = opponent;
		this.wins = wins;
		this.losses = losses;
		this.draws = draws;
		this.totalNofGames = totalNofGames;

	}

	public int getTotalNofGames() {
		return totalNofGames;
	}

	public void setTotalNofGames(int totalNofGames) {
		this.totalNofGames = totalNofGames;
	}

	public User getOpponent() {
		return opponent;
	}

	public String getWins() {
		return wins;
	}

	public String getLosses() {
		return losses;
	}

	public String getDraws() {
		return draws;
	}

}
