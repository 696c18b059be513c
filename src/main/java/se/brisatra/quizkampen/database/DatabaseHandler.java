/*
 * Opens and tracks the app's single SQLite database and routes every game, user, question,
 * message, friend, blocked-user, purchase, settings and custom-category operation to a per-table
 * helper. Each public method forwards the shared open helper to one or two table helpers,
 * sometimes combining their results, as when unread-message flags are added to games or unsynced
 * coins are copied into the user row. Static getDatabase and closeDatabase keep a stack of read
 * and write handles with use counters, so a caller must pair each get with a close of the same
 * scope. Schema creation and step-by-step migration live in the inner open-helper class.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.settings.BlockedRelation;
import se.brisatra.quizkampen.connection.common.QkGameAttributes;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

public class DatabaseHandler {

	/**
	 * Marks String parameters that are expected to hold SCOPE_READ or SCOPE_WRITE; with CLASS
	 * retention it is recorded in class files but not readable at runtime.
	 */
	@Retention(RetentionPolicy.CLASS)
	@interface Scope {
	}

	static final String SCOPE_READ = "READ";
	public static final String SCOPE_WRITE = "WRITE";

	public static String KEY_GAME_ID = "KEY_GAME_ID";
	public static String KEY_USER_ID = "KEY_USER_ID";
	public static String KEY_QUESTION_ID = "KEY_QUESTION_ID";
	public static String KEY_QUESTION_TYPE = "KEY_QUESTION_TYPE";

	/**
	 * Inner, non-static class so that onCreate and onUpgrade can reach the outer table helpers and
	 * the isSwedenOrNorway flag.
	 */
	public class QkSqLiteOpenHelper extends SQLiteOpenHelper {
		/**
		 * Bumping this makes Android call onUpgrade with the stored version as oldVersion on the
		 * next open.
		 */
		private static final int DATABASE_VERSION = 27;
		public static final String DATABASE_NAME = "quizkampen";

		private Context mContext;

		public QkSqLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(@NonNull final SQLiteDatabase db) {
			gameTable.createTable(db);
			userTable.createTable(db);
			questionTable.createTable(db);
			settingsTable.createTable(db);
			messageTable.createTable(db);
			friendsTable.createTable(db);
			blockedUserTable.createTable(db);
			iapTableHelper.createTable(db);
			mCustomCategoryTableHelper.createTable(db);
		}

		@Override
		public void onUpgrade(@NonNull final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			if (oldVersion < 2) {
				gameTable.addIsClearedColumn(db);
			}

			if (oldVersion < 3) {
				userTable.addFacebookColumns(db);
				userTable.addMessageColumn(db);
			}

			// Versions below 4 rebuild most tables from scratch; messages are copied out of the
			// old table instead of dropped.
			if (oldVersion < 4) {
				gameTable.dropTable(db);
				userTable.dropTable(db);
				questionTable.dropTable(db);
				messageTable.copyMessagesFromOldTable(db);
				friendsTable.dropTable(db);

				gameTable.createTable(db);
				userTable.createTable(db);
				questionTable.createTable(db);
				friendsTable.createTable(db);
				blockedUserTable.createTable(db);
			}

			// Applies to a database stored at exactly version 4; lower versions have already been
			// through the drop-and-recreate block above.
			if (oldVersion == 4) {
				userTable.addFulmiumColumn(db);
			}

			if (oldVersion < 6) {
				settingsTable.addFreqColumn(db);
			}

			if (oldVersion < 7) {
				questionTable.copyQuestionsFromOldTable(db);
			}

			if (oldVersion < 8) {
				settingsTable.addUrlColumns(db);
				userTable.addTvTokenColumn(db);
			}

			if (oldVersion < 9) {
				userTable.addBgpTokenColumn(db);
			}

			if (oldVersion < 10) {
				questionTable.addImageQuestionColumns(db);
				gameTable.addQuestionTypesColumn(db);
			}

			if (oldVersion < 11) {
				iapTableHelper.createTable(db);
				userTable.addShowGiftColumn(db);
			}

			if (oldVersion < 12) {
				gameTable.addShowGiftColumn(db);
			}

			// Recreates the purchase table, discarding any rows the version 11 step stored.
			if (oldVersion < 13) {
				iapTableHelper.dropTable(db);
				iapTableHelper.createTable(db);
			}

			if (oldVersion < 14) {
				userTable.addNewTvTokenColumn(db);
			}

			if (oldVersion < 15) {
				settingsTable.addOverrideColumn(db);
			}

			// Adds lifeline and coin support across five tables in one step.
			if (oldVersion < 16) {
				gameTable.addLifelineColumns(db);
				userTable.addCoinsColumn(db);
				iapTableHelper.updateTableFromGiftPremium(db);
				settingsTable.addLifelineCoins(db);
				questionTable.addStatsColumn(db);
			}

			if (oldVersion < 17) {
				settingsTable.addStartingCoins(db);
				questionTable.addAnswerTimeColumn(db);
			}

			// Only for Sweden or Norway, per the flag read in the outer constructor; the flag is
			// already set by the time this runs because Android calls onUpgrade lazily when a
			// database is first opened, not while the helper is being constructed.
			if (oldVersion < 18 && isSwedenOrNorway) {
				gameTable.dropTable(db);
				questionTable.dropTable(db);
				friendsTable.dropTable(db);

				gameTable.createTable(db);
				questionTable.createTable(db);
				friendsTable.createTable(db);
			}

			if (oldVersion < 19) {
				settingsTable.addImageQuestionRetries(db);
				gameTable.addOpponentQuestionTypesColumn(db);
			}

			if (oldVersion < 20) {
				gameTable.addIsImageQuestionDisabledColumn(db);
			}

			if (oldVersion < 21) {
				settingsTable.addIsFbAnalyticsEnabled(db);
			}

			if (oldVersion < 22) {
				settingsTable.addIsCqmEnabled(db);
			}

			if (oldVersion < 23) {
				mCustomCategoryTableHelper.createTable(db);
				settingsTable.addIsReviewPopupEnabled(db);
			}

			if (oldVersion < 24) {
				settingsTable.addIsWiqEnabled(db);
			}

			if (oldVersion < 25) {
				settingsTable.addIsPromoCodeEnabled(db);
				// The explanation column may already be present, so a failure here is swallowed
				// rather than aborting the whole upgrade.
				try {
					questionTable.addExplanationColumn(db);
				} catch (Exception e) {
					// Ignored; the column may already exist.
				}
				userTable.addTagLineColumn(db);
			}

			if (oldVersion < 26) {
				userTable.addVkColumn(db);
			}
		}
	}

	/**
	 * Shared by every DatabaseHandler instance; each entry pairs a scope label with the handle
	 * opened for it, and getDatabase reads the top entry before pushing a new one.
	 */
	private static final Stack<Pair<String, SQLiteDatabase>> DB_STACK = new Stack<>();
	/**
	 * Counts successful read gets; closeDatabase decrements it while it is above zero and only
	 * closes a handle once it finds zero.
	 */
	private static final AtomicInteger READ_QUEUE = new AtomicInteger(0);
	private static final AtomicInteger WRITE_QUEUE = new AtomicInteger(0);

	/**
	 * Discards all tracked entries without closing them or resetting the counters, then opens the
	 * helper's writable database, which runs onCreate or onUpgrade if needed.
	 */
	public void resetStack() {
		if (DB_STACK != null) {
			DB_STACK.clear();
		}
		if (sqliteHelper != null) {
			sqliteHelper.getWritableDatabase();
		}
	}

	@NonNull
	public static synchronized Pair<String, SQLiteDatabase> getDatabase(@NonNull @Scope String scope, @Nullable SQLiteOpenHelper sqLiteOpenHelper) {
		Pair<String, SQLiteDatabase> pair = null;
		switch (scope) {
			case SCOPE_READ:
				if (DB_STACK.isEmpty()) {
					if (sqLiteOpenHelper == null) {
						throw new IllegalStateException("Asking for a non-existing database with a null helper.");
					}
					pair = new Pair<>(SCOPE_READ, sqLiteOpenHelper.getReadableDatabase());
					DB_STACK.push(pair);
				} else {
					pair = DB_STACK.peek();
				}
				break;
			case SCOPE_WRITE:
				if (DB_STACK.isEmpty()) {
					if (sqLiteOpenHelper == null) {
						throw new IllegalStateException("Asking for a non-existing database with a null helper.");
					}
					pair = new Pair<>(SCOPE_WRITE, sqLiteOpenHelper.getWritableDatabase());
					DB_STACK.push(pair);
				} else {
					pair = DB_STACK.peek();
					if (!pair.first.contentEquals(SCOPE_WRITE)) {
						if (DB_STACK.size() > 1) {
							pair = DB_STACK.get(1);
						} else {
							if (sqLiteOpenHelper == null) {
								throw new IllegalStateException("Asking for a non-existing database with a null helper.");
							}
							pair = new Pair<>(SCOPE_WRITE, sqLiteOpenHelper.getWritableDatabase());
							DB_STACK.push(pair);
						}
					}
				}
			default:
				break;
		}
		if (pair == null) {
			throw new IllegalStateException("Database retrieval went through a successful path, yet the instance is null. This should never happen.");
		}
		// A handle closed elsewhere is dropped, its scope counter reset to zero, and the lookup
		// retried, so the caller always gets an open database.
		if (!pair.second.isOpen()) {
			if (pair.first.contentEquals(SCOPE_READ)) {
				READ_QUEUE.set(0);
			} else {
				WRITE_QUEUE.set(0);
			}
			DB_STACK.remove(pair);
			pair = getDatabase(scope, sqLiteOpenHelper);
		} else {
			// The counter is chosen by the label of the handle returned, not by the requested
			// scope, so a read served by a WRITE entry counts against WRITE_QUEUE.
			if (pair.first.contentEquals(SCOPE_READ)) {
				READ_QUEUE.incrementAndGet();
			} else {
				WRITE_QUEUE.incrementAndGet();
			}
		}
		return pair;
	}

	/**
	 * Expects the same scope passed to getDatabase. While the counter for that scope is above zero
	 * it is only decremented; a call finding zero pops the top entry and closes it. For example
	 * one get followed by one close leaves the counter at zero with the handle still open, and a
	 * second close pops it.
	 */
	public static synchronized void closeDatabase(@NonNull @Scope String scope) {
		switch (scope) {
			case SCOPE_READ:
				if (READ_QUEUE.get() == 0) {
					Pair<String, SQLiteDatabase> pair = DB_STACK.pop();
					// A read close that pops a WRITE entry throws, leaving that entry popped but
					// unclosed.
					if (!pair.first.contentEquals(scope)) {
						throw new IllegalStateException("Attempted to clean databases in the wrong order");
					}
					pair.second.close();
				} else {
					READ_QUEUE.decrementAndGet();
				}
				break;
			case SCOPE_WRITE:
				if (WRITE_QUEUE.get() == 0) {
					Pair<String, SQLiteDatabase> pair = DB_STACK.pop();
					// A write close that pops a READ entry removes it without closing it.
					if (pair.first.contentEquals(scope)) {
						pair.second.close();
					}
				} else {
					WRITE_QUEUE.decrementAndGet();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Read once in the constructor; when false, games never get their unread-message flag
	 * computed.
	 */
	private boolean calculateUnreadMessages;
	private QkQuestionTableHelper questionTable;
	private QkGameTableHelper gameTable;
	private QkUserTableHelper userTable;
	private QkSettingsTableHelper settingsTable;
	private QkMessageTableHelper messageTable;
	private QkFriendsTableHelper friendsTable;
	private QkBlockedTableHelper blockedUserTable;
	private QkIapTableHelper iapTableHelper;
	private final QkCustomCategoryTableHelper mCustomCategoryTableHelper;

	private QkSqLiteOpenHelper sqliteHelper;
	private boolean isSwedenOrNorway;

	/**
	 * The question helper is built first because the game helper takes it as a dependency, and the
	 * question helper also receives this handler.
	 */
	public DatabaseHandler(Context c) {
		this.questionTable = new QkQuestionTableHelper(this, c);
		this.gameTable = new QkGameTableHelper(questionTable);
		this.userTable = new QkUserTableHelper();
		this.settingsTable = new QkSettingsTableHelper();
		this.messageTable = new QkMessageTableHelper();
		this.friendsTable = new QkFriendsTableHelper();
		this.blockedUserTable = new QkBlockedTableHelper();
		this.iapTableHelper = new QkIapTableHelper();
		this.mCustomCategoryTableHelper = new QkCustomCategoryTableHelper();
		calculateUnreadMessages = QkSettingsHelper.shouldCalculateUnreadMessageCheck(c);
		sqliteHelper = new QkSqLiteOpenHelper(c);
		isSwedenOrNorway = QkHelper.isSwedenOrNorway(c);
	}

	public QkSqLiteOpenHelper getHelper() {
		return sqliteHelper;
	}

	@Contract(pure = true)
	public QkCategory getCategory(@NonNull final Context context, final long categoryRemoteId) {
		return mCustomCategoryTableHelper.getCategoryWithId(context, sqliteHelper, categoryRemoteId);
	}

	public String getLegacyCategoryName(long id) {
		return questionTable.getLegacyCategoryNameForId(sqliteHelper, id);
	}

	public void saveGame(QkGame game) {
		gameTable.saveRow(game, sqliteHelper);
	}

	/**
	 * Loads a game and decorates it with the unread flag for the given user; callers outside see
	 * only the two-argument overload, which always passes false.
	 */
	private QkGame getGame(long id, long userId, boolean onlyNeedsSyncing) {
		QkGame game = gameTable.getGame(id, onlyNeedsSyncing, sqliteHelper);
		addUnreadMessageStatusToGame(game, userId);
		return game;
	}

	/**
	 * Scans every game of the user and keeps the last active or pending one whose opponent id
	 * matches, or null if none does.
	 */
	public Game getActiveGameBetween(User user, long opponent) {
		ArrayList<Game> games = getGames(user);
		Game activeGame = null;
		if (games != null) {
			for (Game g : games) {
				if (g.isActiveOrPendingGame()) {
					if (g.getOpponent().getId() == opponent) {
						activeGame = g;
					}
				}
			}
		}
		return activeGame;
	}

	/**
	 * Counts only games reported as active; pending games, which getActiveGameBetween also
	 * accepts, are not included here.
	 */
	public int getNofActiveGames(User user) {
		ArrayList<Game> games = getGames(user);
		int count = 0;
		if (games != null) {
			for (Game g : games) {
				if (g.isActiveGame()) {
					++count;
				}
			}
		}
		return count;
	}

	public QkGame getGame(long id, long userId) {
		return getGame(id, userId, false);
	}

	/**
	 * Applies only to QkGame instances and asks the message table whether the opponent has sent
	 * this user unread messages.
	 */
	private void addUnreadMessageStatusToGame(Game game, long userId) {
		if (calculateUnreadMessages && game instanceof QkGame) {
			boolean haveUnreadMessages = messageTable.haveUnReadMessages(userId, game.getOpponent().getId(), sqliteHelper);
			game.setHaveUnreadMessages(haveUnreadMessages);
		}
	}

	public QkGame getGameWithQuestions(long id, long userId) {
		QkGame game = gameTable.getGameWithQuestions(id, sqliteHelper);
		addUnreadMessageStatusToGame(game, userId);
		return game;
	}

	public void removeGame(QkGame game) {
		gameTable.removeRow(game, sqliteHelper);
	}

	/**
	 * Recomputes the user's unsynced-coin cache after every save, even when the game helper
	 * returns null.
	 */
	public QkGame saveGame(QkGameAttributes g) {
		final QkGame game = gameTable.saveGame(g, sqliteHelper);
		if (game != null) {
			addUnreadMessageStatusToGame(game, g.userId);
		}
		updateUnsyncedCoinsCache(g.userId);
		return game;
	}

	/**
	 * Sums the unsynced coins held in the user's games and copies that total into the user row,
	 * returning it; for example games holding 5 and 10 unsynced coins store and return 15.
	 */
	public long updateUnsyncedCoinsCache(long userId) {
		long coinsUnsyncedInGames = getUserCoinsUnsynced(userId);
		setUserCoinsUnsynced(userId, coinsUnsyncedInGames);
		return coinsUnsyncedInGames;
	}

	public long getUserCoinsUnsynced(final long userId) {
		return gameTable.getGameCoinsUnsynced(userId, sqliteHelper);
	}

	public void setUserCoinsUnsynced(final long userId, final long coins) {
		userTable.setUserCoinsUnsynced(userId, coins, sqliteHelper);
	}

	public void setGameCoinsUnsynced(final long gameId, final long coins) {
		gameTable.setGameCoinsUnsynced(gameId, coins, sqliteHelper);
	}

	/**
	 * Copies the saved QkGame list into a list typed by the Game interface so callers can treat it
	 * like getGames results.
	 */
	public ArrayList<Game> saveGames(ArrayList<QkGameAttributes> gas) {
		ArrayList<QkGame> games = gameTable.saveGames(gas, sqliteHelper);
		ArrayList<Game> retArr = new ArrayList<>();
		for (QkGame g : games) {
			retArr.add(g);
		}
		return retArr;
	}

	public User getUser(long id) {
		return userTable.getRow(id, sqliteHelper);
	}

	public void saveUser(User user) {
		userTable.saveRow(user, sqliteHelper);
	}

	/**
	 * Each returned game gets its unread-message flag for this user before being handed back.
	 */
	public ArrayList<Game> getGames(User user) {
		ArrayList<Game> games = gameTable.getGamesForUser(user, sqliteHelper);
		if (games != null) {
			for (Game game : games) {
				addUnreadMessageStatusToGame(game, user.getId());
			}
		}
		return games;
	}

	/**
	 * Writes through the ContentResolver at the settings helper's URI rather than through the
	 * local helper; insert failures from an illegal argument or SQL error are logged and
	 * swallowed.
	 */
	public void saveCurrentUser(long id, QkLanguage locale, Context c) {
		Uri currentUserUri = QkSettingsHelper.getCurrentUserUri(c);
		ContentResolver resolver = c.getContentResolver();
		try {
			ContentValues cv = new ContentValues();
			cv.put("id", Long.valueOf(id));
			cv.put("locale", QkLanguage.serialize(locale));
			resolver.insert(currentUserUri, cv);
		} catch (IllegalArgumentException | SQLException e) {
			Log.e(DatabaseHandler.class.getName(), e.toString());
		}
	}

	public void saveSettings(QkSettingsHelper obj) {
		settingsTable.saveRow(obj, sqliteHelper);
	}

	/**
	 * Settings are kept as a single row with id 1.
	 */
	public QkSettingsHelper getSettings() {
		return settingsTable.getRow(1L, sqliteHelper);
	}

	public void clearSettings() {
		settingsTable.removeAllRows(sqliteHelper);
	}

	public void saveQuestions(ArrayList<QkQuestion> questions, long gameId) {
		questionTable.saveQuestions(sqliteHelper, questions, gameId);
	}

	public void saveCategories(@NonNull final List<QkCategory> categoryList) {
		saveCategories(sqliteHelper, categoryList);
	}

	public QkQuestion getQuestion(long id, int type) {
		return questionTable.getQuestion(sqliteHelper, id, type);
	}

	public ArrayList<QkQuestion> getQuestions(long gameId) {
		return questionTable.getQuestions(sqliteHelper, gameId);
	}

	public boolean saveMessage(QkMessage message) {
		return messageTable.saveMessage(message, sqliteHelper);
	}

	public ArrayList<QkMessage> getMessages(long recipient, long sender) {
		return messageTable.getMessages(recipient, sender, sqliteHelper);
	}

	/**
	 * Stores the newer of the latest message date and the user's saved date in the user row;
	 * nothing is written when both are null.
	 */
	public void updateLatestMessage(long userId) {
		String latestDate = getLatestMessage(userId);
		if (latestDate != null) {
			userTable.setLatestDate(userId, latestDate, sqliteHelper);
		}
	}

	public void removeAllMessages(long userId, long opponentId) {
		messageTable.removeMessages(userId, opponentId, sqliteHelper);
	}

	/**
	 * Picks the later of the newest message's sent date and the date saved on the user row,
	 * comparing the strings lexicographically; for example "b" and "a" yield "b", equal strings
	 * yield the message date, and if one is null the other is returned.
	 */
	public String getLatestMessage(long userId) {
		QkMessage latestMessage = messageTable.getLatestMessage(userId, sqliteHelper);
		String date1 = null;
		if (latestMessage != null) {
			date1 = latestMessage.getSentDate();
		}

		String date2 = userTable.getLatestDate(userId, sqliteHelper);
		String latestDate = null;
		if (date1 != null && date2 != null) {
			int compdate = date1.compareTo(date2);
			if (compdate >= 0) {
				latestDate = date1;
			} else {
				latestDate = date2;
			}
		} else {
			if (date2 == null) {
				latestDate = date1;
			} else if (date1 == null) {
				latestDate = date2;
			}
		}

		return latestDate;
	}

	/**
	 * Removes every game, together with its questions, whose id is not in the given list.
	 */
	public void deleteGamesNotIn(ArrayList<Long> lst) {
		gameTable.deleteGamesAndQuestionsNotInArray(sqliteHelper, lst, questionTable);
	}

	/**
	 * Saves the blocked user's profile row before recording the relation, so getBlockedUsers can
	 * return the full user.
	 */
	public void addBlockedUser(User user, User blocked) {
		userTable.saveRow(blocked, sqliteHelper);
		blockedUserTable.saveRow(new BlockedRelation(user.getId(), blocked.getId()), sqliteHelper);
	}

	public ArrayList<User> getBlockedUsers(long userId) {
		return blockedUserTable.getBlockedUsers(userId, sqliteHelper);
	}

	/**
	 * Clears every row in the blocked table through the helper; the userId argument is not passed
	 * on.
	 */
	public void removeAllBlockedUsers(long userId) {
		blockedUserTable.removeAllRows(sqliteHelper);
	}

	public void removeBlockedUser(long user_id, long blocked_user_id) {
		blockedUserTable.removeRow(new BlockedRelation(user_id, blocked_user_id), sqliteHelper);
	}

	/**
	 * Saves the friend's profile row before the relation, as addBlockedUser does.
	 */
	public void addFriend(User user, User friend) {
		userTable.saveRow(friend, sqliteHelper);
		friendsTable.saveRow(new FriendRelation(user.getId(), friend.getId()), sqliteHelper);
	}

	public ArrayList<User> getFriends(long userId) {
		return friendsTable.getFriends(userId, sqliteHelper);
	}

	/**
	 * Linear scan over the user's friends; true if any friend has the opponent's id.
	 */
	public boolean isFriend(long userId, long opponentId) {
		ArrayList<User> users = getFriends(userId);
		boolean isFriend = false;
		if (users != null) {
			for (User u : users) {
				if (u.getId() == opponentId) {
					isFriend = true;
				}
			}
		}
		return isFriend;
	}

	/**
	 * Clears every row in the friends table through the helper; the userId argument is not passed
	 * on.
	 */
	public void removeAllFriends(long userId) {
		friendsTable.removeAllRows(sqliteHelper);
	}

	public void removeFriend(long userId, long friendId) {
		friendsTable.removeRow(new FriendRelation(userId, friendId), sqliteHelper);
	}

	/**
	 * Marks messages as read in the message table and also updates the matching game rows, so both
	 * stay consistent.
	 */
	public void updateUnreadMessages(long recipient, long sender) {
		messageTable.sethaveReadMessages(recipient, sender, sqliteHelper);
		gameTable.sethaveReadMessages(recipient, sender, sqliteHelper);
	}

	public void setGameAsCleared(QkGame game) {
		gameTable.setGameAsCleared(game, sqliteHelper);
	}

	public boolean isGameExisting(long gameId) {
		return gameTable.rowExists(gameId, sqliteHelper);
	}

	public boolean hasAnyPurchase() {
		return iapTableHelper.hasAnyPurchase(sqliteHelper);
	}

	public ArrayList<Purchase> getPurchases(@NonNull final String type) {
		return iapTableHelper.getPurchases(sqliteHelper, type);
	}

	public ArrayList<Purchase> getAllCoinsPurchases() {
		return iapTableHelper.getAllCoinPurchases(sqliteHelper);
	}

	public void clearPurchase(@NonNull final Purchase purchase) {
		iapTableHelper.clearPurchase(purchase, sqliteHelper);
	}

	public void insertPurchase(@NonNull final Purchase purchase) {
		iapTableHelper.insertPurchase(purchase, sqliteHelper);
	}

	public boolean hasGiftPremiumToUser(long userId) {
		return iapTableHelper.hasGift(userId, sqliteHelper);
	}

	public Purchase getGiftPremium(long userId) {
		return iapTableHelper.getGift(userId, sqliteHelper);
	}

	public void clearGiftPremiumUser(long userId) {
		iapTableHelper.clearGift(userId, sqliteHelper);
	}

	public void insertGiftPremium(long userId, @NonNull final Purchase gift) {
		iapTableHelper.insertGift(userId, gift, sqliteHelper);
	}

	/**
	 * Updates the show-gift state in both the user row and that user's games.
	 */
	public void setUserShowGift(long userId) {
		userTable.setShowGift(userId, sqliteHelper);
		gameTable.setShowGift(userId, sqliteHelper);
	}

	public QkCoins getUserCoins(long userId) {
		return userTable.getUserCoins(userId, sqliteHelper);
	}

	public void setUserCoins(long userId, QkCoins qkCoins) {
		userTable.setUserCoins(userId, qkCoins, sqliteHelper);
	}

	/**
	 * Closes the open helper only; entries on the static stack are left in place, and getDatabase
	 * replaces closed handles on its next call.
	 */
	public void close() {
		sqliteHelper.close();
	}

	/**
	 * Lets callers pass their own helper; the one-argument overload forwards this handler's helper
	 * here.
	 */
	public void saveCategories(@NonNull final SQLiteOpenHelper dbHelper, final List<QkCategory> categoryList) {
		mCustomCategoryTableHelper.saveCategories(dbHelper, categoryList);
	}
}
