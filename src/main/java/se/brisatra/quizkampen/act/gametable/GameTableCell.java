/*
 * Holds one row of the game table, which is the play button, a grouped waiting-to-accept row with
 * users and a count, or a single game whose state picks the cell type. Callers read the type to
 * decide what to draw and read getGameState to sort.
 */
package se.brisatra.quizkampen.act.gametable;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.User;

public class GameTableCell {
	
	private GameTableCellType gameTableCellType;
	private ArrayList<User> users;
	private int nWaitingGames;

	public int getnWaitingGames() {
		return nWaitingGames;
	}


	/**
	 * Joins user names with newlines, so users named A and B give "A\nB"; only the waiting
	 * constructor sets users.
	 */
	public String getWaitingPlayersString() {
		int counter = 0;
		StringBuilder sb = new StringBuilder();

		for (User user : users) {
			if (counter > 0) {
				sb.append("\n");
			}

			sb.append(user.getName());

			counter++;
		}
		return sb.toString();
	}


	public void setnWaitingGames(int nWaitingGames) {
		this.nWaitingGames = nWaitingGames;
	}


	private Game qkGame;

	public GameTableCell(int nWaitingGames, ArrayList<User> users) {
		this.gameTableCellType = GameTableCellType.WAITING_ACCEPT;
		this.users = users;
		this.nWaitingGames = nWaitingGames;
	}

	public GameTableCell() {
		gameTableCellType = GameTableCellType.PLAY_BUTTON;
	}

	/**
	 * Maps the game's state one to one onto a cell type; a state not listed here leaves the type
	 * null.
	 */
	public GameTableCell(Game game) {
		switch (game.getGameState()) {
		case WAITING_ACCEPT:
			gameTableCellType = GameTableCellType.WAITING_ACCEPT;
			break;
		case MY_TURN:
			gameTableCellType = GameTableCellType.MY_TURN;
			break;
		case FINISHED:
			gameTableCellType = GameTableCellType.FINISHED;
			break;
		case OPPONENT_TURN:
			gameTableCellType = GameTableCellType.OPPONENT_TURN;
			break;
		}

		qkGame = game;
	}

	public GameTableCellType getGameTableCellType() {
		return gameTableCellType;
	}

	public void setGameTableCellType(GameTableCellType gameTableCellType) {
		this.gameTableCellType = gameTableCellType;
	}

	public Game getQkGame() {
		return qkGame;
	}

	public void setQkGame(Game qkGame) {
		this.qkGame = qkGame;
	}

	/**
	 * A cell without a game, such as the play button or a waiting group, reports OPPONENT_TURN.
	 */
	public GameState getGameState(){
		GameState gs = GameState.OPPONENT_TURN;
		if (qkGame != null) {
			gs = qkGame.getGameState();
		}
		return gs;
	}

}
