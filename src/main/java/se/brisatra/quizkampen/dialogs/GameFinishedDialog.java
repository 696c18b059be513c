/*
 * Builds and shows the end-of-game dialog and carries out the follow-up action passed to
 * handleAction. Construction updates a win counter and a games-played counter in a shared
 * preferences file. It then uses the win count to decide, once, whether to offer a review, and
 * separately decides whether bragging is offered; both flags shape the body the game supplies.
 * show marks the result as seen and saves the game before displaying it, and handleAction runs the
 * chosen action and then dismisses. The class also serves as its own premium-upsell listener, with
 * no-op callbacks.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.BragCallback;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.stats.StatisticsActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoShareHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.User;

public class GameFinishedDialog implements BuyPremiumDialogListener {
	/**
	 * Action codes accepted by handleAction; any other value just dismisses the dialog.
	 */
	public static final int DO_NOTHING = 0;
	public static final int GOTO_GAME = 1;
	public static final int GOTO_STATS = 2;
	public static final int GOTO_REVIEW = 3;
	public static final int GOTO_BRAG = 4;
	public static final int GOTO_REMATCH = 5;
	private final boolean isShouldViewReview;
	private @Nullable BragCallback mBragCallback;

	@IntDef({DO_NOTHING, GOTO_GAME, GOTO_STATS, GOTO_REVIEW, GOTO_BRAG, GOTO_REMATCH})
	private @interface GameCompletedAction {

	}

	/**
	 * Win count at which the review prompt is offered; once reached, it is offered a single time.
	 */
	private static final int N_WINS_THE_SHOW_REVIEW = 5;
	private Game mGame;
	private DatabaseHandler mDbHandler;
	private User mUser;
	private CustomDialog mDialog;
	private Activity mActivity;

	/**
	 * Name of the preferences file that holds the win and game counters and the review flag.
	 */
	private static final String KEY_WINS_SHARED_PREFS = "KEY_WINS_SHARED_PREFS";
	private static final String KEY_N_GAMES = "KEY_N_GAMES";
	private static final String KEY_N_WINS = "N_WINS";
	private static final String KEY_DONT_SHOW_AGAIN = "KEY_DONT_SHOW_AGAIN";

	public GameFinishedDialog(Activity context, Game game, DatabaseHandler db, User user) {
		this(context, game, db, user, null);
	}

	public GameFinishedDialog(
			@NonNull final Activity context,
			final Game game,
			final DatabaseHandler db,
			final User user,
			final @Nullable BragCallback bc
	) {
		mDbHandler = db;
		mGame = game;
		mUser = user;
		mActivity = context;
		// An opponent giving up counts as a win too. Counting happens before shouldViewReview
		// below, so the win that reaches the threshold triggers the prompt in this same dialog.
		if (game.getGameResult() == GameResult.WIN || (game.getGameResult() == GameResult.GIVE_UP && game.opponentGaveUp()))
			incrementWins(context);

		isShouldViewReview = shouldViewReview(context);

		boolean shouldBrag = false;
		// Bragging needs a callback, an installed app that can share images, and a product other
		// than the enterprise one; otherwise mBragCallback stays null.
		if (bc != null && FeoShareHelper.hasImageShareApp(context)) {
			if (ProductHelper.getProduct(context) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
				mBragCallback = bc;
				shouldBrag = true;
			}
		}

		// Building the dialog also bumps the games-played counter, so every construction counts a
		// game even if show is never called.
		mDialog = initDialog(context, shouldBrag);
	}

	private @NonNull CustomDialog initDialog(final @NonNull Context context, final boolean shouldBrag) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(context);

		builder.withTitle(mGame.getGameFinishedTitle(mActivity))
				.withText(getGameFinishedMessage(context, mGame));

		builder.setShowClose(true);
		builder.setCancelable(true);

		// The game supplies the body, given both flags, this instance and the user.
		builder.withBody(mGame.getGameFinishedBody(context, isShouldViewReview, shouldBrag, this, mUser));
		//build the dialog
		return builder.build();
	}

	private @NonNull String getGameFinishedMessage(@NonNull final Context context, final Game game) {
		// Side effect: each call adds one to the games-played counter.
		incrementPlayed(context);
		return game.getGameFinishedMessage(context);
	}


	private void incrementWins(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(KEY_WINS_SHARED_PREFS, 0);
		final SharedPreferences.Editor editor = settings.edit();
		long n_wins = settings.getLong(KEY_N_WINS, 0);
		n_wins++;
		// Writes under the same key that KEY_N_WINS reads, since both are "N_WINS".
		editor.putLong("N_WINS", n_wins);
		editor.apply();
	}

	private long incrementPlayed(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(KEY_WINS_SHARED_PREFS, 0);
		final SharedPreferences.Editor editor = settings.edit();
		long n_games = settings.getLong(KEY_N_GAMES, 0);
		n_games++;
		editor.putLong(KEY_N_GAMES, n_games);
		editor.apply();
		return n_games;
	}

	//Want to make sure we never show twice.
	// If this means we have the risk that we show to someone only once that is fine.
	private boolean shouldViewReview(Context context) {
		// Exceptions from these two checks are logged, and the preference check below still runs.
		// Example: with 4 stored wins and this game won, the counter is 5, so the flag is set and
		// true is returned; every later call sees the flag and returns false.
		try {
			if (QkHelper.isInstalledByAmazon(context)) return false;
			if (!mDbHandler.getSettings().isReviewPopupEnabled()) return false;
		} catch (Exception e) {
			Log.e(GameFinishedDialog.class.getName(), e.getMessage(), e);
		}
		final SharedPreferences prefs = context.getSharedPreferences(KEY_WINS_SHARED_PREFS, 0);

		final boolean dontShowAgain = prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false);

		if (dontShowAgain)
			return false;
		else {
			long n_wins = prefs.getLong(KEY_N_WINS, 0);
			if (n_wins >= N_WINS_THE_SHOW_REVIEW) {
				final SharedPreferences.Editor editor = prefs.edit();
				// Setting the flag before returning true keeps the prompt from being offered
				// again.
				editor.putBoolean(KEY_DONT_SHOW_AGAIN, true);
				editor.apply();
				return true;
			} else return false;
		}
	}

	public void goToGame(Context context) {
		final Intent intent = new Intent(context, GameActivity.class);
		intent.putExtra(DatabaseHandler.KEY_GAME_ID, mGame.getId());
		intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
		// Passes the game's runtime class as a serializable extra under "game_type".
		intent.putExtra("game_type", mGame.getClass());
		context.startActivity(intent);
	}

	public void goToReview(Context context) {

		// Opens the review URL from QkHelper in whatever app handles ACTION_VIEW.
		final String url = QkHelper.getReviewURL(context);
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	public void goToStats(final Context context) {
		boolean hasPremiumFeatures = QkSettingsHelper.hasPremiumFeatures(context, mUser);
		// Without premium features, and unless the product code is 2, an upsell dialog is shown
		// instead of statistics, with this instance as its no-op listener.
		if (!hasPremiumFeatures && ProductHelper.getProduct(context) != 2) {
			final String title = context.getString(R.string.game_your_stats);
			final String message = context.getString(R.string.premium_stat_mess);
			BuyPremiumDialog d = new BuyPremiumDialog(context, this, title, message);
			d.show();
		} else {
			final Intent i = new Intent(context, StatisticsActivity.class);
			i.putExtra(DatabaseHandler.KEY_GAME_ID, mGame.getId());
			i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
			context.startActivity(i);
		}
	}

	public void goToBragActivity() {
		mBragCallback.brag(BragActivity.BRAG_MODE_CLASSIC);
	}

	public void goToRematch() {
		// Does nothing unless the user, the game and its opponent are all present. Otherwise it
		// logs a rematch start event, then opens the game-mode selector against the same opponent.
		if (mUser != null && mGame != null && mGame.getOpponent() != null) {
			FbEventsHelper.startedGame(
					FacebookLoggerDelegateProvider.newLogger(mActivity),
					mDbHandler.getSettings(),
					FbEventsHelper.StartedGameValues.REMATCH
			);

			QkPermissionsHelper.openGameModeSelector(mActivity, mUser, mGame.getOpponent(), mDbHandler);
		}
	}

	/**
	 * The game, stats and review actions need a non-null context.
	 */
	public void handleAction(@GameCompletedAction final int action, final @Nullable Context context) {
		switch (action) {
			case DO_NOTHING:
				break;
			case GOTO_GAME:
				goToGame(context);
				break;
			case GOTO_STATS:
				goToStats(context);
				break;
			case GOTO_REVIEW:
				goToReview(context);
				break;
			case GOTO_BRAG:
				goToBragActivity();
				break;
			case GOTO_REMATCH:
				goToRematch();
				break;
		}
		// Dismissal happens after every action, including DO_NOTHING and unknown codes.
		if (mDialog != null) mDialog.dismiss(false);
	}

	public void show() {
		try {
			// Skipped when the activity is finishing. The result is marked as seen and saved
			// before the dialog appears, and any exception is logged rather than thrown.
			if (mActivity != null && !mActivity.isFinishing()) {
				mGame.setHaveSeenFinalResult(true);
				mGame.saveGame(mActivity, mUser);
				mDialog.show();
			}
		} catch (Exception e) {
			Log.e(GameFinishedDialog.class.getCanonicalName(), e.getClass().getName(), e);
		}
	}

	@Override
	public void canceledDialog() {
		//nothing to do here
	}

	@Override
	public void openedGooglePlay() {
		//nothing to do here
	}

}
