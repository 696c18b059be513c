/*
 * Guards game creation and friend adding with local checks before calling the server API. A
 * one-second throttle (setLastRefresh and shouldStartNewGame) is kept in its own private
 * preferences file, and checkGamePermission compares the stored active-game count with the
 * free-game limit unless the user has premium features, showing an upgrade dialog when it refuses.
 * Each game-start path checks the throttle, any existing game with the opponent and the limit,
 * then records the start time before enqueuing the request. Success handlers store the returned
 * game and coins, count the started mode and open GameTableActivity. openGameModeSelector picks
 * mode 1, the selector screen or mode 0 from the lifeline settings.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.view.View;

import org.json.JSONObject;

import retrofit.Callback;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.QkGameModeSelectorActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

public class QkPermissionsHelper
{
	/**
	 * Preference key holding the wall-clock time in milliseconds of the most recent game start
	 * request.
	 */
	private static final String KEY_LAST_GAME_START = "KEY_LAST_GAME_START";

	private static android.content.SharedPreferences getPrefs(Context context)
	{
		// The timestamp lives in its own preferences file, so nothing else stored by the app
		// shares or clears it.
		SharedPreferences prefs = context.getSharedPreferences("LAST_GAME_START", Context.MODE_PRIVATE);
		return prefs;
	}

	public static void setLastRefresh(Context context)
	{
		android.content.SharedPreferences prefs = getPrefs(context);
		long currentTime = System.currentTimeMillis();
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_LAST_GAME_START, currentTime);
		// commit() writes synchronously, so a shouldStartNewGame call made right afterwards
		// already reads the new time.
		editor.commit();
	}

	/**
	 * Checks whether more than 1 second has passed since the user last started a game.
	 *
	 * @return true if a new game may be started, otherwise false.
	 */
	public static boolean shouldStartNewGame(Context context)
	{
		boolean should = false;
		// A missing value reads as 0, so the difference becomes the full current epoch time and
		// the first start is always allowed.
		long lastRefresh = getPrefs(context).getLong(KEY_LAST_GAME_START, 0);
		long currentTime = System.currentTimeMillis();
		long millisSinceLastRefresh = currentTime - lastRefresh;
		long refreshAnyWayAfter = 1000L; //allow a new game if it's more than a second
		// The comparison is strict: with a last start at 10,000 ms, a call at 11,000 gives 1000
		// and is refused, while 11,001 is allowed.
		if( millisSinceLastRefresh > refreshAnyWayAfter )
		{
			should = true;
		}
		return should;
	}

	public static void checkAddFriendPermissions(final DatabaseHandler databaseHandler, final User user, final User friend, final Activity activity)
	{
		// Being already friends and adding oneself are handled the same way: an "already friend"
		// dialog is shown and no request is sent.
		boolean isFriends = databaseHandler.isFriend(user.getId(), friend.getId());
		boolean isSelf = (user.getId() == friend.getId());
		if( isFriends || isSelf )
		{
			String title = activity.getString(R.string.error_already_friend_title);
			String message = activity.getString(R.string.error_already_friend_x);
			message = String.format(message, new Object[]{ friend.getName() });

			QkHelper.showCustomOkDialog(activity, title, message);
		}
		else
		{
			QkApiWrapper.getInstance(activity).addFriend(friend).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity)
			{
				@Override
				protected void onApiSuccess(JSONObject responseBody)
				{
					// The friend is written to the local database only after the server reports
					// success.
					databaseHandler.addFriend(user, friend);
				}
			});
		}
	}

	//check game permissions
	private static boolean checkGamePermission(DatabaseHandler databaseHandler, User user, Activity context)
	{
		// A null game selects the plain limit dialog instead of the invitation dialog that offers
		// to decline.
		return checkGamePermission(databaseHandler, user, context, null);
	}

	public static boolean checkInviteGamePermission(DatabaseHandler databaseHandler, User user, Activity context, QkGame game)
	{
		// Passing the invitation's game makes a refusal dialog name the inviting opponent and
		// offer to decline that invitation.
		return checkGamePermission(databaseHandler, user, context, game);
	}

	private static boolean checkGamePermission(final DatabaseHandler databaseHandler, User user, final Activity activity, final QkGame game)
	{
		QkSettingsHelper settings = databaseHandler.getSettings();

		// if number of active games does not exceed max free games
		// or if user is premium user, ok!
		int nMaxFreeGames = settings.getMaxFreeGames();
		// Example: with a limit of 5, a user with 5 active games passes this test and one with 6
		// fails it unless premium features apply.
		boolean isValid = (databaseHandler.getNofActiveGames(user) <= nMaxFreeGames);

		isValid = (isValid || QkSettingsHelper.hasPremiumFeatures(activity, user));

		String yes = activity.getString(R.string.general_yes);

		if( !isValid )
		{
			String url = QkHelper.getPremiumURL(activity);
			if( game != null )
			{
				String title = activity.getString(R.string.premium_max_n_games);
				String message = activity.getString(R.string.premium_x_invites_you_max_games);
				message = String.format(message, game.getOpponent().getName());

				// Clicking the dialog button declines the invitation on the server, and only on
				// success is the game removed from the local database.
				final CustomDialog dialog = QkHelper.getUrlLinkCustomDialog(activity,
						title,
						message,
						yes,
						url,
						new View.OnClickListener()
						{
							@Override
							public void onClick(@NonNull View v)
							{
								QkApiWrapper.getInstance(activity).declineInvitation(game).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity)
								{
									@Override
									protected void onApiSuccess(JSONObject responseBody)
									{
										databaseHandler.removeGame(game);
									}
								});
							}
						});

				try
				{
					// The dialog is posted to the UI thread and skipped when the activity is
					// finishing; exceptions here are swallowed, so the returned value stays
					// isValid.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if( !activity.isFinishing() )
							{
								dialog.show();
							}
						}
					});
				}
				catch( Exception e )
				{
					//IgnoreMe
				}
			}
			else
			{
				String title = activity.getString(R.string.premium_max_n_games);
				String message = activity.getString(R.string.premium_free_max_games_xx);
				// The format string gets the limit as its first argument and an empty string as
				// its second.
				message = String.format(message, new Object[]{ nMaxFreeGames, "" });

				QkHelper.showUrlLinkCustomDialog(activity, title, message, yes, url);
			}
		}
		// The result is returned at once; any dialog is a side effect and does not change it.
		return isValid;
	}

	public static void createBotGamePermission(final DatabaseHandler databaseHandler, final User user, final Activity activity)
	{
		// Short-circuit order means the limit check, and its dialog, runs only once the one-second
		// throttle has passed.
		if( shouldStartNewGame(activity) && checkGamePermission(databaseHandler, user, activity) )
		{
			// The start time is recorded before the request is sent, so a failing request still
			// blocks another start for one second.
			setLastRefresh(activity);
			QkApiWrapper.getInstance(activity).startNewBotGame().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity)
			{
				@Override
				protected void onApiSuccess(JSONObject responseBody)
				{
					// The server's "game" object is parsed and stored, its "coins" saved, and the
					// started mode counted before the game table opens, reusing an existing
					// instance through CLEAR_TOP and SINGLE_TOP.
					QkGame qkGame = QkGaeJsonHelper.gameFromJson(activity, responseBody.optJSONObject("game"), databaseHandler, user);
					QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, databaseHandler);

					QkSettingsHelper.incGameModesStarted(activity, qkGame.getMode());
					Intent gameTableIntent = new Intent(activity, GameTableActivity.class);
					gameTableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					gameTableIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					activity.startActivity(gameTableIntent);
				}
			});
		}
	}

	public static void createRandomGamePermission(final DatabaseHandler databaseHandler, final User user, final int mode, final Activity activity)
	{
		if( shouldStartNewGame(activity) && checkGamePermission(databaseHandler, user, activity) )
		{
			setLastRefresh(activity);
			QkApiWrapper.getInstance(activity).startNewRandomGame(mode).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity)
			{
				@Override
				protected void onApiSuccess(JSONObject responseBody)
				{
					QkGame qkGame = QkGaeJsonHelper.gameFromJson(activity, responseBody.optJSONObject("game"), databaseHandler, user);
					QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, databaseHandler);

					QkSettingsHelper.incGameModesStarted(activity, qkGame.getMode());
					Intent gameTableIntent = new Intent(activity, GameTableActivity.class);
					gameTableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					gameTableIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					activity.startActivity(gameTableIntent);
				}

				@Override
				protected void onApiError(JSONObject responseBody)
				{
					// Server errors are turned into a dialog built from popup_title and
					// popup_mess; it is only handed to a QkGameModeSelectorActivity, which shows
					// it before finishing, and in any other context nothing is shown here.
					final CustomDialog.Builder builder = new CustomDialog.Builder(mContext).setShowClose(true)
							.setCancelable(true)
							.withTitle(responseBody.optString("popup_title"))
							.withText(responseBody.optString("popup_mess"));
					if( mContext instanceof QkGameModeSelectorActivity )
					{
						((QkGameModeSelectorActivity) mContext).setBeforeFinishDialog(builder);
					}

				}
			});
		}
	}

	// *************************************** //
	// Game mode selection                     //
	// *************************************** //

	public static void openGameModeSelector(final Activity activity, final User user, final DatabaseHandler dbHandler)
	{
		QkSettingsHelper settings = dbHandler.getSettings();

		// The only-lifeline setting starts a random game in mode 1 at once, an enabled lifeline
		// setting opens the selector screen to choose, and otherwise mode 0 is used.
		if( QkSettingsHelper.isOnlyUsingLifelineMode(activity) )
		{
			createRandomGamePermission(dbHandler, user, 1, activity);
		}
		else if( settings.isUsingLifeLineMode() )
		{
			Intent selectModeIntent = new Intent(activity, QkGameModeSelectorActivity.class);
			selectModeIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
			activity.startActivityForResult(selectModeIntent, Activity.RESULT_OK);
		}
		else
		{
			createRandomGamePermission(dbHandler, user, 0, activity);
		}
	}

	/**
	 * Opens a mode selector for a game.
	 *
	 * @return false if a game mode selector was shown or a game against the opponent already
	 * exists, otherwise true or the result of creating the game.
	 */
	public static boolean openGameModeSelector(final Activity activity, final User user, final User opponent, final DatabaseHandler dbHandler)
	{
		// Stays true in the only-lifeline branch, where the result of createGamePermission is
		// ignored.
		boolean result = true;
		QkSettingsHelper settings = dbHandler.getSettings();

		if( QkSettingsHelper.isOnlyUsingLifelineMode(activity) )
		{
			createGamePermission(dbHandler, user, opponent, 1, activity);
		}
		else if( settings.isUsingLifeLineMode() )
		{

			// An existing game with this opponent is checked before the selector opens, so a
			// blocked start shows its dialog instead of the selector.
			QkGame game = (QkGame) dbHandler.getActiveGameBetween(user, opponent.getId());
			if( !handleAlreadyPlayingPermission(activity, game) )
			{
				result = false;
			}
			else
			{
				Intent selectModeIntent = new Intent(activity, QkGameModeSelectorActivity.class);
				selectModeIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
				selectModeIntent.putExtra(QkGameModeSelectorActivity.KEY_OPPONENT_ID, opponent.getId());
				selectModeIntent.putExtra(QkGameModeSelectorActivity.KEY_OPPONENT_NAME, opponent.getName());
				activity.startActivityForResult(selectModeIntent, Activity.RESULT_OK);
				// false here means the choice is deferred to the selector screen, not that
				// starting was refused.
				result = false;
			}
		}
		else
		{
			// Only this branch passes through the result of createGamePermission.
			result = createGamePermission(dbHandler, user, opponent, 0, activity);
		}
		return result;
	}

	/**
	 * Called when a new game is about to be created. Checks for permission from both sides and
	 * starts a game.
	 */
	public static boolean createGamePermission(DatabaseHandler databaseHandler, User user, User opponent, int mode, Activity activity)
	{
		//if not enough time since last
		if( !shouldStartNewGame(activity) )
		{
			// Within one second of the previous start nothing is checked or shown; the call simply
			// returns false.
			return false;
		}

		return createGamePermissionHelper(databaseHandler, user, opponent, mode, activity);
	}

	/**
	 * Checks if user is already playing, waiting or currently being invited. If the user has
	 * already been invited then show a dialog about it, otherwise show a message that the user is
	 * already playing the game.
	 *
	 * @return true if a game should start, otherwise false.
	 */
	public static boolean handleAlreadyPlayingPermission(Activity activity, QkGame game)
	{
		boolean result = true;
		// No stored game with the opponent means nothing blocks the start.
		if( game != null )
		{
			// Games against a non-human opponent never block; with a human opponent, any stored
			// game blocks, whether or not one of the two dialogs matched its state.
			User opponent = game.getOpponent();
			// if not playing vs bot
			if( !opponent.isNotHuman() )
			{
				String title, message;

				if( game.isWaitingForAccept() )
				{
					//show dialog that invitation is sent to user
					title = activity.getString(R.string.error_already_invited_title);
					message = activity.getString(R.string.error_already_invited_xx);
					message = String.format(message, new Object[]{ opponent.getName(), opponent.getName() });

					QkHelper.showCustomOkDialog(activity, title, message);
				}
				else if( game.isActiveOrPendingGame() )
				{
					//show dialog that user is already playing
					title = activity.getString(R.string.error_already_playing_title);
					message = activity.getString(R.string.error_already_playing_vs_x);
					message = String.format(message, new Object[]{ opponent.getName() });

					QkHelper.showCustomOkDialog(activity, title, message);
				}
				result = false;
			}
		}
		return result;
	}

	/**
	 * This is the real heavy match-maker lifter.
	 *
	 * @return true if a game against a human opponent was requested, otherwise false.
	 */
	public static boolean createGamePermissionHelper(final DatabaseHandler databaseHandler, final User user, final User opponent, int mode, final Activity activity)
	{
		boolean result = false;

		// Finds any stored active game with the opponent, which decides both the blocking dialogs
		// and the branch taken below.
		QkGame game = (QkGame) databaseHandler.getActiveGameBetween(user, opponent.getId());
		if( handleAlreadyPlayingPermission(activity, game) )
		{
			// if playing vs bot
			if( opponent.isNotHuman() )
			{
				// For a non-human opponent the result stays false even when a request is sent, so
				// callers cannot use it to tell whether a bot game started.
				if( checkGamePermission(databaseHandler, user, activity) )
				{
					setLastRefresh(activity);
					Callback<JSONObject> newGameCallback = new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity)
					{
						@Override
						protected void onApiSuccess(JSONObject responseBody)
						{
							QkGame qkGame = QkGaeJsonHelper.gameFromJson(activity, responseBody.optJSONObject("game"), databaseHandler, user);
							QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, databaseHandler);

							QkSettingsHelper.incGameModesStarted(activity, qkGame.getMode());
							Intent gameTableIntent = new Intent(activity, GameTableActivity.class);
							gameTableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							gameTableIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
							activity.startActivity(gameTableIntent);
						}
					};
					// The enterprise product starts a dedicated bot game and ignores mode; other
					// products request a random game in the given mode.
					if( ProductHelper.getProduct(activity) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE )
					{
						QkApiWrapper.getInstance(activity).startNewBotGame().enqueue(newGameCallback);
					}
					else
					{
						QkApiWrapper.getInstance(activity).startNewRandomGame(mode).enqueue(newGameCallback);
					}
				}
			}
			else if( (game == null) )
			{
				if( checkGamePermission(databaseHandler, user, activity) )
				{
					setLastRefresh(activity);
					QkApiWrapper.getInstance(activity).startNewGame(opponent, mode).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity)
					{
						@Override
						protected void onApiSuccess(JSONObject responseBody)
						{
							JSONObject gameObj = responseBody.optJSONObject("game");
							QkGame qkGame = QkGaeJsonHelper.gameFromJson(activity, gameObj, databaseHandler, user);
							QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, databaseHandler);

							QkSettingsHelper.incGameModesStarted(activity, qkGame.getMode());
							String connectJsonKey = "connect_inactive_user";
							// The inactive-player hint needs the key present and true; it passes
							// the opponent's name to the game table as the "inactive_player"
							// extra.
							boolean showInactiveHint = responseBody.has(connectJsonKey) && responseBody.optBoolean(connectJsonKey);

							Intent gameTableIntent = new Intent(activity, GameTableActivity.class);
							gameTableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							gameTableIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
							if( showInactiveHint )
							{
								gameTableIntent.putExtra("inactive_player", opponent.getName());
							}
							activity.startActivity(gameTableIntent);
						}

						@Override
						protected void onApiError(JSONObject responseBody)
						{
							final CustomDialog.Builder builder = new CustomDialog.Builder(mContext).setShowClose(true)
									.setCancelable(true)
									.withTitle(responseBody.optString("popup_title"))
									.withText(responseBody.optString("popup_mess"));
							if( mContext instanceof QkGameModeSelectorActivity )
							{
								((QkGameModeSelectorActivity) mContext).setBeforeFinishDialog(builder);
							}

						}
					});
					// true means the request was enqueued, not that the server accepted it; a
					// failure reaches only onApiError later.
					result = true;
				}
			}
		}
		return result;
	}


}
