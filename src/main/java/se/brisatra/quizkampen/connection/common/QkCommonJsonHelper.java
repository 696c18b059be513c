/*
 * Turns server JSON into statistics models, and stores game data from parsed attributes through a
 * DatabaseHandler. gameStatsFromJson builds a sorted per-opponent list of results.
 * userStatsFromJson merges a stats object, which holds rank, user count, categories and per-mode
 * data, with a user-info object that holds the overall counters, and derives averages and
 * percentages. createGame and createGames save questions and messages before the game itself,
 * because saving messages can set haveUnreadMessages on the attributes that the game save then
 * reads. createUser assembles a User from loose fields.
 */
package se.brisatra.quizkampen.connection.common;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.stats.GameStatValueComparator;
import se.brisatra.quizkampen.act.stats.QkCategoryStatComparator;
import se.brisatra.quizkampen.act.stats.QkCategoryStats;
import se.brisatra.quizkampen.act.stats.QkUserModeStats;
import se.brisatra.quizkampen.act.stats.QkUserStats;
import se.brisatra.quizkampen.act.stats.UserStatisticsListItem;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

public class QkCommonJsonHelper {

	private static final String KEY_USERS = "game_stats";
	private static final String KEY_AVATAR_CODE = "avatar_code";
	private static final String KEY_TAGLINE = "tagline";
	private static final String KEY_NAME = "name";
	/**
	 * KEY_WINS and KEY_GAMES_WON share the same key string; so do KEY_LOSSES with KEY_GAMES_LOST
	 * and KEY_TIED with KEY_GAMES_TIED.
	 */
	private static final String KEY_WINS = "n_games_won";
	private static final String KEY_LOSSES = "n_games_lost";
	private static final String KEY_TIED = "n_games_tied";
	private static final String KEY_MODES = "modes";
	private static final String KEY_CAT_STATS = "cat_stats";
	private static final String KEY_APPROVED_QUESTIONS = "n_approved_questions";
	private static final String KEY_SUBMITTED_QUESTIONS = "n_submitted_questions";
	private static final String KEY_GAMES_PLAYED = "n_games_played";
	private static final String KEY_GAMES_WON = "n_games_won";
	private static final String KEY_GAMES_TIED = "n_games_tied";
	private static final String KEY_GAMES_LOST = "n_games_lost";
	private static final String KEY_PERFECT_GAMES = "n_perfect_games";
	private static final String KEY_QUESTIONS_ANSWERED = "n_questions_answered";
	private static final String KEY_QUESTIONS_CORRECT = "n_questions_correct";
	private static final String KEY_RANKING = "rank";
	private static final String KEY_N_USERS = "n_users";
	private static final String KEY_RATING = "rating";
	private static final String KEY_RATING_LIFELINE = "rating_lifelines";

	public static ArrayList<UserStatisticsListItem> gameStatsFromJson(JSONObject obj) {
		// optJSONArray returns null when the key is absent, so the loop below then throws
		// NullPointerException; callers must supply the array.
		JSONArray users = obj.optJSONArray(KEY_USERS);

		ArrayList<UserStatisticsListItem> listItems = new ArrayList<>();

		for (int i = 0; i < users.length(); i++) {
			JSONObject jsonUser = users.optJSONObject(i);

			String avatarCode = QkJson.getString(jsonUser, KEY_AVATAR_CODE);
			String name = QkJson.getString(jsonUser, KEY_NAME);
			String tagLine = QkJson.getString(jsonUser, KEY_TAGLINE);

			// The per-opponent entries carry no user id, so 0 is used.
			User user = new User(0L, name, avatarCode, tagLine);

			// optLong yields 0 for a missing key, so absent counts read as zero.
			String wins = "" + jsonUser.optLong(KEY_WINS);

			String losses = "" + jsonUser.optLong(KEY_GAMES_LOST);
			String draws = "" + jsonUser.optLong(KEY_GAMES_TIED);

			// The counts go through strings and back, e.g. wins "3", losses "2", draws "1" give
			// totGames 6. A count above Integer.MAX_VALUE makes Integer.valueOf throw
			// NumberFormatException.
			int totGames = Integer.valueOf(wins) + Integer.valueOf(losses) + Integer.valueOf(draws);

			UserStatisticsListItem item = new UserStatisticsListItem(totGames, wins, losses, draws, user);

			listItems.add(item);
		}


		Collections.sort(listItems, new GameStatValueComparator());
		return listItems;
	}

	/**
	 * Any missing counter reads as 0, and a missing category array gives an empty, still-sorted
	 * list.
	 */
	private static QkUserModeStats qkuserModeStatsFromJson(JSONObject obj) {
		QkUserModeStats qkUserModeStats = new QkUserModeStats();

		qkUserModeStats.nGamesLost = obj.optInt(KEY_LOSSES);
		qkUserModeStats.nGamesTied = obj.optInt(KEY_TIED);
		qkUserModeStats.nGamesWon = obj.optInt(KEY_WINS);

		qkUserModeStats.nGamesPlayed = obj.optInt(KEY_GAMES_PLAYED);
		qkUserModeStats.nPerfectGames = obj.optInt(KEY_PERFECT_GAMES);
		qkUserModeStats.nQuestionsAnswered = obj.optInt(KEY_QUESTIONS_ANSWERED);
		qkUserModeStats.nQuestionsCorrect = obj.optInt(KEY_QUESTIONS_CORRECT);

		// category array (unsorted)
		JSONArray catStats = obj.optJSONArray(KEY_CAT_STATS);

		// need to sort the stuff and create the list correctly...
		ArrayList<QkCategoryStats> categoryStats = new ArrayList<>();
		if (catStats != null) {
			for (int i = 0; i < catStats.length(); i++) {
				JSONObject catStatJSON = catStats.optJSONObject(i);
				QkCategoryStats stat = new QkCategoryStats(catStatJSON);

				categoryStats.add(stat);
			}
		}
		Collections.sort(categoryStats, new QkCategoryStatComparator());
		qkUserModeStats.categoryStats = categoryStats;

		return qkUserModeStats;
	}

	public static QkUserStats userStatsFromJson(final JSONObject statsObj, final JSONObject userInfo) {
		// modes array
		ArrayList<QkUserModeStats> userModeStats = null;
		JSONObject modes = statsObj.optJSONObject(KEY_MODES);

		if (modes != null) {

			// Mode "0" goes into list index 0 and mode "1" into index 1. A missing mode becomes an
			// all-zero entry rather than being skipped, so the list always has two elements when
			// modes exists.
			JSONObject lifelineUserStats = modes.optJSONObject("1");
			JSONObject normalUserStats = modes.optJSONObject("0");
			if (lifelineUserStats == null) lifelineUserStats = new JSONObject();
			if (normalUserStats == null) normalUserStats = new JSONObject();

			userModeStats = new ArrayList<>();
			userModeStats.add(qkuserModeStatsFromJson(normalUserStats));
			userModeStats.add(qkuserModeStatsFromJson(lifelineUserStats));
		}

		// userModeStats stays null when the stats object has no modes entry.
		int nApprovedQuestions = userInfo.optInt(KEY_APPROVED_QUESTIONS);
		int nSubmittedQuestions = userInfo.optInt(KEY_SUBMITTED_QUESTIONS, 0);

		// user stats
		int nGamesLost = userInfo.optInt(KEY_GAMES_LOST);
		int nGamesTied = userInfo.optInt(KEY_GAMES_TIED);
		int nGamesWon = userInfo.optInt(KEY_GAMES_WON);
		int nGamesPlayed = userInfo.optInt(KEY_GAMES_PLAYED);
		int nPerfectGames = userInfo.optInt(KEY_PERFECT_GAMES);
		int nQuestionsAnswered = userInfo.optInt(KEY_QUESTIONS_ANSWERED);
		int nQuestionsCorrect = userInfo.optInt(KEY_QUESTIONS_CORRECT);
		int rating = userInfo.optInt(KEY_RATING);
		int ratingLifeline = userInfo.optInt(KEY_RATING_LIFELINE);

		// user stats
		int ranking = statsObj.optInt(KEY_RANKING);
		int nUsers = statsObj.optInt(KEY_N_USERS);

		// other stuff
		double meanPoints = 0;

		if (nQuestionsCorrect > 0) {
			// Correct answers as a fraction of those answered, scaled by 18. For example, 12 of 24
			// gives 0.5 × 18 = 9.0. With no correct answers it stays 0.
			meanPoints = (float) nQuestionsCorrect / nQuestionsAnswered;
			meanPoints *= 18;
		}

		int winPercentage = 0;
		int lossPercentage = 0;
		int drawPercentage = 0;

		if (nGamesPlayed > 0) {
			// Integer division truncates, so win takes the remainder. For example, with 3 played,
			// 1 lost and 1 tied, loss and draw are each 33 and win is 34.
			lossPercentage = nGamesLost * 100 / nGamesPlayed;
			drawPercentage = nGamesTied * 100 / nGamesPlayed;
			winPercentage = 100 - (lossPercentage) - drawPercentage; // Use this one to make sure that the sum of all percentages = 100
		}

		// category array (unsorted)
		JSONArray catStats = statsObj.optJSONArray(KEY_CAT_STATS);

		// need to sort the stuff and create the list correctly...
		ArrayList<QkCategoryStats> categoryStats = new ArrayList<>();
		if (catStats != null) {
			for (int i = 0; i < catStats.length(); i++) {
				JSONObject catStatJSON = catStats.optJSONObject(i);
				QkCategoryStats stat = new QkCategoryStats(catStatJSON);

				categoryStats.add(stat);
			}
		}
		Collections.sort(categoryStats, new QkCategoryStatComparator());

		// Positional arguments: the order lost, won, tied must match the QkUserStats constructor.
		return new QkUserStats(// User stats
				ranking,
				nUsers,
				// Category stats
				categoryStats,
				// UserInfo stuff below...
				nApprovedQuestions,
				nGamesLost,
				nGamesWon,
				nGamesTied,
				nGamesPlayed,
				nPerfectGames,
				nQuestionsAnswered,
				nQuestionsCorrect,
				rating,
				ratingLifeline,
				meanPoints,
				winPercentage,
				lossPercentage,
				drawPercentage,
				nSubmittedQuestions,
				userModeStats);
	}

	public static ArrayList<Game> createGames(final ArrayList<QkGameAttributes> gas, final DatabaseHandler dbHandler) {
		// Each game's questions and messages are saved first, so haveUnreadMessages is set before
		// saveGames persists the batch.
		for (final QkGameAttributes ga : gas) {
			createGameHelper(ga, dbHandler);
		}

		return dbHandler.saveGames(gas);
	}

	private static void createGameHelper(
			final QkGameAttributes g,
			final DatabaseHandler dbHandler) {

		// questions
		if (g.questions != null) {
			dbHandler.saveQuestions(g.questions, g.id);
		}

		//messages
		if (g.messages != null) {
			// DETECT UNREAD MESSAGES
			boolean isNewGame = !dbHandler.isGameExisting(g.id);
			boolean unReadMessage;

			for (final QkMessage message : g.messages) {
				// IF NEW GAME AND IT'S FINISHED, SET MESSAGES TO ALREADY READ
				if (isNewGame && QkGame.isFinishedState(g.gameStatus)) {
					// A game that arrives already finished gets all its messages marked read, so
					// old chat does not count as unread.
					message.setRead(true);
				}

				unReadMessage = dbHandler.saveMessage(message);

				if (unReadMessage) {
					// The flag is only ever raised here, never cleared; a value already true on
					// the attributes stays true.
					g.haveUnreadMessages = true;
				}
			}
		}
	}

	/**
	 * Saves the game's questions and messages, then the game itself.
	 */
	public static QkGame createGame(final QkGameAttributes g, final DatabaseHandler dbHandler) {
		// Must run before saveGame, because it may set haveUnreadMessages, which saveGame then
		// stores.
		createGameHelper(g, dbHandler);
		return dbHandler.saveGame(g);
	}

	public static User createUser(long userId, String name, String email, String facebookId,
	                              String avatarCode, Boolean isQC, Boolean isOef, String gender, @Nullable String tagLine, @Nullable String vkId) {
		User user = UserFactory.createUser(userId, name, avatarCode, tagLine);

		// Email and Facebook id are always assigned, even when null. The nullable Booleans, gender
		// and vkId are applied only when non-null, so the factory's defaults remain otherwise.
		user.setEmail(email);
		if (isOef != null) user.setOef(isOef);
		if (isQC != null) user.setQuestionContributor(isQC);
		user.setFacebookId(facebookId);


		if (gender != null) user.setGender(gender);
		if (vkId != null) user.setVkId(vkId);

		return user;
	}

}
