/*
 * Presents an incoming game invitation with yes and no buttons and syncs the choice with both the
 * local database and the server. Declining marks the game declined, remembers the opponent
 * locally, and removes the game from the database only once the server confirms. Accepting saves
 * the game and notifies the listener straight away. On server success it then sets the game to the
 * player's turn, saves it again and notifies again. Dismissal reports the game's id to the
 * listener.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.settings.DeclinedOpponents;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;

public class InviteDialog {
	private final Activity activity;
	private final Game mGame;
	private final CustomDialog mDialog;
	private final DatabaseHandler mDbHandler;
	private final InviteDialogListener mListener;

	/**
	 * The game must be a QkGame, since both button handlers cast it to one.
	 */
	public InviteDialog(@NonNull final Activity context, final Game game, final DatabaseHandler dbHandler, final @Nullable InviteDialogListener listener) {
		mDbHandler = dbHandler;
		mGame = game;
		mListener = listener;
		activity = context;
		mDialog = initDialog(context);
	}

	private CustomDialog initDialog(final @NonNull Context context) {
		//Finally prepare the dialog
		return new CustomDialog.Builder(context)
				.withTitle(R.string.games_new_game)
				.withText(context.getString(R.string.games_x_invites_you, mGame.getOpponent().getName()))
				.addButton(CustomDialog.Builder.ACTION_NEGATIVE, context.getString(android.R.string.no), new View.OnClickListener() {
					@Override
					public void onClick(final @NonNull View v) {
						// These local changes happen before the server call, so they remain even
						// if the request fails.
						mGame.declineInvitation();
						// Add to local list of declined opponents
						DeclinedOpponents.addDeclinedOpponent(context, mGame.getOpponent());
						QkApiWrapper
								.getInstance(activity)
								.declineInvitation(mGame)
								.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
									@Override
									protected void onApiSuccess(final JSONObject responseBody) {
										// The game leaves the database only after the server
										// confirms the decline.
										mDbHandler.removeGame((QkGame) mGame);
									}
								});

					}
				}, true, true)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, context.getString(android.R.string.yes), new View.OnClickListener() {
					@Override
					public void onClick(final @NonNull View v) {

						// Saving before the request means the accepted game is stored even if the
						// server call fails. On success the listener is therefore notified twice.
						mDbHandler.saveGame((QkGame) mGame);
						if (mListener != null)
							mListener.invitationAccepted();
						QkApiWrapper
								.getInstance(activity)
								.acceptInvitation((QkGame) mGame)
								.enqueue(new QkErrorAgnosticCallback(activity) {
									@Override
									protected void onApiSuccess(final JSONObject responseBody) {
										mGame.setGameState(GameState.MY_TURN);
										mDbHandler.saveGame((QkGame) mGame);
										if (mListener != null)
											mListener.invitationAccepted();
									}
								});
					}
				}, true, true)
				.setDismissListener(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) mListener.isShown(mGame.getId());
					}
				}).build();
	}

	public void show() {
		mDialog.show();
	}
}
