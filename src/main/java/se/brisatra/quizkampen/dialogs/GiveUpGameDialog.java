/*
 * Asks the user to confirm giving up a game. The title, text and confirm label all come from the
 * game, and confirming hands control to the game's own give-up handling together with the user and
 * the listener.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class GiveUpGameDialog {
	private DatabaseHandler mDbHandler;
	private Game mGame;
	private GiveUpDialogListener mListener;
	private User mUser;

	private CustomDialog mDialog;
	private Activity mActivity;


	/**
	 * In the enterprise product the game must already have an opponent, because building the
	 * dialog checks whether that opponent is human.
	 */
	public GiveUpGameDialog(
			@NonNull final Activity activity,
			final Game game,
			final DatabaseHandler db,
			final GiveUpDialogListener listener,
			final User user
	) {
		mDbHandler = db;
		mGame = game;
		mListener = listener;
		mUser = user;
		mActivity = activity;

		mDialog = initDialog(activity);
	}

	/**
	 * The cancel button is added with no click handler of its own.
	 */
	private CustomDialog initDialog(final @NonNull Context context) {
		String message;
		final boolean is_round_game = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE && mGame.getOpponent().isNotHuman();

		if (is_round_game) {
			message = context.getString(R.string.game_giveup_mess_no_loss);
		} else {
			message = context.getString(R.string.game_giveup_mess);
			message = String.format(Locale.ENGLISH, message, mDbHandler.getSettings().getGiveUpPointLoss());
		}

		//Finally prepare the dialog
		return new CustomDialog.Builder(context)
				.withTitle(mGame.getGiveupDialogTitle(context))
				.withText(mGame.getGiveupText(context))
				.addButton(CustomDialog.Builder.ACTION_NEGATIVE, context.getString(R.string.general_cancel), null, true, false)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, mGame.getGiveupButtonTitle(context), new View.OnClickListener() {
					@Override
					public void onClick(final @NonNull View v) {
						// The listener is passed through to the game unchanged, so what it is told
						// depends on the game's implementation.
						mGame.giveUpCallback(context, mUser, mListener);
					}
				}, true, false)
				.build();
	}

	public void show() {
		mDialog.show();
	}

}
