/*
 * A game button whose state decides its title, style, enabled flag and background. Each state id
 * is merged into the drawable state so the selector background can react to it. A click first
 * requires storage write permission. If it is already granted, onPermissionsAccepted passes the
 * press to the listener according to the state. If not, the button shows an explanation dialog on
 * the first refusal, or requests the permission directly later. The request uses
 * PERMISSION_REQUEST_CODE, so the result reaches the activity under that code.
 */
package se.brisatra.quizkampen.act.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.MarshmallowPermissionHelper;
import se.brisatra.quizkampen.helpers.QkStringHelper;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

@SuppressLint("ViewConstructor")
public class PlayGameButton extends ImageShrinkTitleButton2 {
	// Contains the state of the game
	private int mState = -1;

	/**
	 * The states are attribute ids, so the same value serves as both the switch key and a drawable
	 * state for the selector.
	 */
	public static final int GAME_STATE_SYNC = R.attr.state_synch;
	public static final int GAME_STATE_REMATCH = R.attr.state_rematch;
	public static final int GAME_STATE_PLAY = R.attr.state_play;
	public static final int GAME_STATE_WAIT = R.attr.state_wait;
	static final int PERMISSION_REQUEST_CODE = 120;
	public static final int GAME_STATE_TOP_LIST = R.attr.state_top_list;

	/**
	 * SOURCE retention means this annotation is only checked by lint on setState callers.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({GAME_STATE_SYNC, GAME_STATE_REMATCH, GAME_STATE_PLAY, GAME_STATE_WAIT, GAME_STATE_TOP_LIST})
	public @interface GameState {
	}

	private final String mSyncTitle;
	private final String mPlayTitle;
	private final String mWaitTitle;
	private final String mRematchTitle;
	private final String mTopListTitle;
	private final PlayGameButtonListener mListener;

	/**
	 * The titles are read once here. The listener may be null, in which case accepted clicks do
	 * nothing.
	 */
	public PlayGameButton(@NonNull final Activity activity, int width, @Nullable PlayGameButtonListener listener) {
		super(activity, "x", null, width, R.drawable.play_game_button_selector, R.drawable.game_green_button_medium_up, true);

		mSyncTitle = activity.getString(R.string.game_sync_button);
		mPlayTitle = activity.getString(R.string.game_play_button);
		mWaitTitle = activity.getString(R.string.game_wait_button);
		mRematchTitle = activity.getString(R.string.game_rematch_button);
		mTopListTitle = activity.getString(R.string.monthly_quiz_top_list);
		setId(R.id.play_game_button);

		mListener = listener;

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A result of 0 is PackageManager.PERMISSION_GRANTED.
				if (ContextCompat.checkSelfPermission(v.getContext(),
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
					onPermissionsAccepted();
				} else {
					// If the permission has never been asked for, the dialog explains it first,
					// and its OK button makes the actual request.
					if (!MarshmallowPermissionHelper.hasBeenAskedFor(v.getContext(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						new CustomDialog.Builder(v.getContext())
								.withTitle(R.string.access_storage_explanation_title)
								.withText(R.string.access_storage_explanation_message)
								.addButton(CustomDialog.Builder.ACTION_POSITIVE, v.getContext().getText(android.R.string.ok), new View.OnClickListener() {
									@Override
									public void onClick(@NonNull View v) {
										MarshmallowPermissionHelper.checkOrRequestPermissions(activity,
                                                PERMISSION_REQUEST_CODE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
									}
								}, true, false)
								.setShowClose(false)
								.setCancelable(true)
								.build()
								.show();
					} else {
						MarshmallowPermissionHelper.checkOrRequestPermissions(activity,
                                PERMISSION_REQUEST_CODE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
			}
		});
	}

	public void onPermissionsAccepted() {
		// Both WAIT and an unset state (−1) fall through the switch without a call.
		if (mListener == null) {
			return;
		}
		switch (mState) {
			case GAME_STATE_TOP_LIST:
				mListener.topListPressed();
				break;
			case GAME_STATE_SYNC:
				mListener.synchGamePressed();
				break;
			case GAME_STATE_REMATCH:
				mListener.rematchGamePressed();
				break;
			case GAME_STATE_PLAY:
				playGamePressed();
				break;
		}
	}

	/**
	 * Top list, sync and rematch use the blue style. Play and any unlisted value use green. WAIT
	 * keeps the previous style but disables the button and dims the text to white at alpha 50 with
	 * no shadow. The filtered title also becomes the content description. refreshDrawableState
	 * makes the selector pick up the new state.
	 */
	public void setState(@GameState int state) {
		mState = state;

		String titleText;
		boolean buttonEnabled = true;
		switch (mState) {
			case GAME_STATE_TOP_LIST:
				FeoGraphicsHelper.addBlueStyle(titleTextView);
				titleText = mTopListTitle;
				break;
			case GAME_STATE_SYNC:
				FeoGraphicsHelper.addBlueStyle(titleTextView);
				titleText = mSyncTitle;
				break;
			case GAME_STATE_REMATCH:
				FeoGraphicsHelper.addBlueStyle(titleTextView);
				titleText = mRematchTitle;
				break;
			case GAME_STATE_WAIT:
				titleText = mWaitTitle;
				buttonEnabled = false;
				break;
			default:
				titleText = mPlayTitle;
				FeoGraphicsHelper.addGreenStyle(titleTextView);
				break;
		}

		titleText = QkStringHelper.filterString(titleText);
		setContentDescription(titleText);
		setTitleText(titleText);
		setEnabled(buttonEnabled);

		if (mState == GAME_STATE_WAIT) {
			titleTextView.setTextColor(Color.argb(50, 255, 255, 255));
			titleTextView.setShadowLayer(0, 0, 0, Color.DKGRAY);
		}

		refreshDrawableState();
	}

	public void setPlayState() {
		setState(GAME_STATE_PLAY);
	}

	private void playGamePressed() {
		// Clicking is disabled before the listener is told, so quick repeated taps cannot start a
		// game twice.
		setClickable(false);
		mListener.playGamePressed();
	}

	/**
	 * Returns the drawable state of this view with the current game state merged in.
	 */
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Leave room for the game state
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);

		// Default to the play state if no state has been set yet
		if (mState == -1) {
			// setPlayState also applies the play title and green style, not just the state value.
			setPlayState();
		}

		// Each case merges one state id into the slots reserved by the larger extraSpace.
		switch (mState) {
			case GAME_STATE_SYNC:
				mergeDrawableStates(drawableState, new int[]{GAME_STATE_SYNC});
				break;
			case GAME_STATE_WAIT:
				mergeDrawableStates(drawableState, new int[]{GAME_STATE_WAIT});
				break;
			case GAME_STATE_REMATCH:
				mergeDrawableStates(drawableState, new int[]{GAME_STATE_REMATCH});
				break;
			case GAME_STATE_PLAY:
				mergeDrawableStates(drawableState, new int[]{GAME_STATE_PLAY});
				break;
			case GAME_STATE_TOP_LIST:
				mergeDrawableStates(drawableState, new int[]{GAME_STATE_TOP_LIST});
				break;
		}

		return drawableState;
	}
}
