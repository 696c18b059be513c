/*
 * A mutable record of one game's fields, with public fields and no validation, used to move game
 * data to and from the local database. One constructor fills only the locally tracked state: sync
 * flag, state, answers, turn, read flags, lifelines, coins and question types. The other assigns
 * every field. The no-argument form leaves all fields at Java defaults, so callers fill them
 * directly.
 */
package se.brisatra.quizkampen.connection.common;

public class QkDbGameAttributes {

	public long id;
	public String categoryChoices;
	public int gameState;
	public int nCategoryAlt;
	public int nQuestionsPerRound;
	public int nRounds;
	public String myAnswers;
	public String opponentAnswers;
	public String opponentName;
	/**
	 * Boxed Booleans can be null to mean unknown. The primitive boolean fields cannot, and default
	 * to false.
	 */
	public Boolean isRandomGame;
	public boolean isMyTurn;
	public int elapsedHours;
	public long userId;
	public long opponentId;
	public boolean needsSyncing;
	public String opponentAvatarCode;
	public int myPoints;
	public Boolean haveUnreadMessages;
	public Boolean youGaveUp;
	public boolean haveSeenFinalResult;
	public boolean isDeleted;
	public Boolean showGift;
	public int mode;
	public String myLifelines;
	public String opponentLifelines;
	/**
	 * A long, like id, userId and opponentId. The other counters are int.
	 */
	public long unsyncedCoins;

	public String myFreeLifelines;
	public String opponentFreeLifelines;

	public String myQuestionTypes;
	public String opponentQuestionTypes;
	public boolean isImageQuestionDisabled;


	/**
	 * Leaves every field at its default: 0, false or null, including all four Boolean fields.
	 */
	public QkDbGameAttributes() {
	}


	/**
	 * Only local-state fields are assigned. nCategoryAlt, nQuestionsPerRound, nRounds,
	 * opponentName, isRandomGame, userId, opponentId, opponentAvatarCode, myPoints and youGaveUp
	 * keep their defaults (0, null or false).
	 */
	public QkDbGameAttributes(
			final long id,
			final boolean needsSyncing,
			final int dbGameState,
			final String oldCategoryChoices,
			final String oldMyanswers,
			final String oldOpponentAnswers,
			final boolean oldIsMyTurn,
			final boolean haveUnreadMessages,
			final boolean haveSeenFinalResult,
			final boolean isDeleted,
			final int elapsedMinutes,
			final Boolean showGift,
			final int mode,
			final String myLifelines,
			final String opponentLifelines,
			long unsyncedCoins,
			final String myFreeLifelines,
			final String opponentFreeLifelines,
			final String myQuestionTypes,
			final String opponentQuestionTypes,
			final boolean isImageQuestionDisabled) {
		this.needsSyncing = needsSyncing;
		this.gameState = dbGameState;
		this.categoryChoices = oldCategoryChoices;
		this.myAnswers = oldMyanswers;
		this.opponentAnswers = oldOpponentAnswers;
		this.isMyTurn = oldIsMyTurn;
		this.id = id;
		// The parameter is a primitive boolean, so after autoboxing this field is never null when
		// set by this constructor.
		this.haveUnreadMessages = haveUnreadMessages;
		this.haveSeenFinalResult = haveSeenFinalResult;
		this.isDeleted = isDeleted;
		this.elapsedHours = elapsedMinutes;
		this.showGift = showGift;
		this.mode = mode;
		this.myLifelines = myLifelines;
		this.opponentLifelines = opponentLifelines;
		this.unsyncedCoins = unsyncedCoins;

		this.myFreeLifelines = myFreeLifelines;
		this.opponentFreeLifelines = opponentFreeLifelines;

		this.myQuestionTypes = myQuestionTypes;
		this.opponentQuestionTypes = opponentQuestionTypes;
		this.isImageQuestionDisabled = isImageQuestionDisabled;
	}


	/**
	 * Assigns every field of the class. Many parameters share a type, so a swapped argument
	 * compiles silently; check positions carefully at call sites.
	 */
	public QkDbGameAttributes(final long id,
	                          final String categoryChoices,
	                          final int gameState,
	                          final int nCategoryAlt,
	                          final int nQuestionsPerRound,
	                          final int nRounds,
	                          final String myAnswers,
	                          final String opponentaAswers,
	                          final String opponentName,
	                          final Boolean isRandomGame,
	                          final boolean isMyTurn,
	                          final int elapsedHours,
	                          final long userId,
	                          final long opponentId,
	                          final boolean needsSyncing,
	                          final String opponentAvatarCode,
	                          final int myPoints,
	                          final boolean haveUnreadMessages,
	                          final Boolean youGaveUp,
	                          final boolean haveSeenFinalResult,
	                          final boolean isDeleted,
	                          final Boolean showGift,
	                          final int mode,
	                          final String myLifelines,
	                          final String opponentLifelines,
	                          final long unsyncedCoins,
	                          final String myFreeLifelines,
	                          final String opponentFreeLifelines,
	                          final String myQuestionTypes,
	                          final String opponentQuestionTypes,
	                          final boolean isImageQuestionDisabled) {
		this.id = id;
		this.categoryChoices = categoryChoices;
		this.gameState = gameState;
		this.nCategoryAlt = nCategoryAlt;
		this.nQuestionsPerRound = nQuestionsPerRound;
		this.nRounds = nRounds;
		this.myAnswers = myAnswers;
		// The field opponentAnswers is filled from the parameter spelled opponentaAswers.
		this.opponentAnswers = opponentaAswers;
		this.opponentName = opponentName;
		this.isRandomGame = isRandomGame;
		this.isMyTurn = isMyTurn;
		this.elapsedHours = elapsedHours;
		this.userId = userId;
		this.opponentId = opponentId;
		this.needsSyncing = needsSyncing;
		this.opponentAvatarCode = opponentAvatarCode;
		this.myPoints = myPoints;
		// Autoboxed from a primitive, so it is never null here, unlike isRandomGame, youGaveUp and
		// showGift, which may be passed as null.
		this.haveUnreadMessages = haveUnreadMessages;
		this.youGaveUp = youGaveUp;
		this.haveSeenFinalResult = haveSeenFinalResult;
		this.isDeleted = isDeleted;
		this.showGift = showGift;
		this.mode = mode;
		this.myLifelines = myLifelines;
		this.opponentLifelines = opponentLifelines;
		this.unsyncedCoins = unsyncedCoins;

		this.myFreeLifelines = myFreeLifelines;
		this.opponentFreeLifelines = opponentFreeLifelines;

		this.myQuestionTypes = myQuestionTypes;
		this.opponentQuestionTypes = opponentQuestionTypes;
		this.isImageQuestionDisabled = isImageQuestionDisabled;
	}

}
