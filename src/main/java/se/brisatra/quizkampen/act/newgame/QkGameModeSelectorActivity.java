/*
 * Shows a full-screen picker for the game mode, built entirely in code: a title, the
 * ModeSelectorView and a "?" help link, all in one FrameLayout. The intent carries the user id
 * and, for a friend game, the opponent's id, name and tagline; with no opponent the game is a
 * random one. The selector reports back through the ModeSelectorListner methods. Choosing classic
 * or lifeline starts the permission flow with mode 0 or 1 and sets startedGame. The next time the
 * window regains focus, the activity finishes, first showing the optional before-finish dialog if
 * one was set. Until a game has started, each focus gain animates the buttons in again.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class QkGameModeSelectorActivity extends QkBackgroundActivity implements ModeSelectorListner {

	/**
	 * Extra keys callers use to pass an opponent; without both a non-zero id and a name, no
	 * opponent is built.
	 */
	public static String KEY_OPPONENT_NAME = "KEY_OPPONENT_NAME";
	public static String KEY_OPPONENT_ID = "KEY_OPPONENT_ID";
	public static String KEY_OPPONENT_TAGLINE = "KEY_OPPONENT_TAGLINE";
	private DatabaseHandler dbHandler;
	private FrameLayout parentView;
	private FeoAutoFitTextView2 title;
	private ModeSelectorView modeSelectorView;
	private User opponent;
	private User user;
	/**
	 * Once true, a focus gain finishes the activity instead of animating the buttons in again.
	 */
	private boolean startedGame = false;
	private CustomDialog.Builder mBeforeFinishDialog;

	private void addTitle() {
		// The title is 65% of the screen wide and sits 7% of the height from the top; for example,
		// on a 1080x1920 screen that is 702 px wide with a 134 px top margin.
		int textWidth = (int) (screenWidth * 0.65f);
		int topMargin = (int) (screenHeight * 0.07f);

		String titleString = getString(R.string.mode_select_title);
		title = new FeoAutoFitTextView2(this);
		title.setGravity(Gravity.CENTER);
		title.setText(titleString);
		title.setTypeface(FeoGraphicsHelper.getBoldFont(this));
		int textSize =
		                FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.font_size_huge);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		title.setSingleLine();
		FeoGraphicsHelper.addMiguelStyle1(title);

		FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(textWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		textLp.setMargins(0, topMargin, 0, 0);
		textLp.gravity = Gravity.CENTER_HORIZONTAL;

		parentView.addView(title, textLp);

	}

	private void addModeSelector() {
		// The selector gets 80% of the screen width, e.g. 864 px on a 1080 px wide screen, and is
		// centred in the parent.
		float selectorWidth = screenWidth * 0.8f;

		modeSelectorView = new ModeSelectorView(this, selectorWidth, this);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
		                ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		modeSelectorView.setClipChildren(false);

		parentView.addView(modeSelectorView, lp);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (!startedGame) {
				modeSelectorView.animateButtonsIn();
			} else {
				// The field is cleared before the dialog is shown, so a later focus gain finishes
				// at once instead of showing it again. Finishing then waits for the dialog to be
				// dismissed.
				if (mBeforeFinishDialog != null) {
					CustomDialog.Builder dialog = mBeforeFinishDialog;
					mBeforeFinishDialog = null;
					dialog.setDismissListener(new Runnable() {
						@Override
						public void run() {
							supportFinishAfterTransition();
						}
					}).build().show();
				} else {
					supportFinishAfterTransition();
				}
			}
		}
	}

	/**
	 * This dialog will be shown when the user has chosen a game mode, right before this activity finishes.
	 * Its dismiss listener is replaced with one that finishes the activity after transition.
	 *
	 * @param dialog dialog to show before the activity finishes after choosing a game mode.
	 */
	public void setBeforeFinishDialog(@NonNull CustomDialog.Builder dialog) {
		mBeforeFinishDialog = dialog;
	}

	@Override
	protected void hideActionbar() {
		doHideActionbar();
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, so the selector is cleared while the activity is still
		// being torn down.
		modeSelectorView.clear();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		QkBackgroundActivity.setBackgroundWithPattern(this);
		dbHandler = new DatabaseHandler(this);
		long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		long opponentId = getIntent().getExtras().getLong(KEY_OPPONENT_ID);
		String opponentName = getIntent().getExtras().getString(KEY_OPPONENT_NAME);
		String opponentTagLine = getIntent().getExtras().getString(KEY_OPPONENT_TAGLINE);

		// A missing id (read as 0) or a null name means there is no opponent, and startGame then
		// creates a random game.
		if (opponentId != 0 && opponentName != null) {
			opponent = new User(opponentId, opponentName, null, opponentTagLine);
		}

		hideActionbar();

		user = dbHandler.getUser(id);
		// The parent must exist before addTitle, addModeSelector and addHelpButton, since each
		// adds its view to it; setContentView comes last.
		parentView = new FrameLayout(this);
		parentView.setClipChildren(false);

		parentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                ViewGroup.LayoutParams.MATCH_PARENT));
		addTitle();
		addModeSelector();
		addHelpButton();

		final int currentapiVersion = Build.VERSION.SDK_INT;
		// Software layers are used only from Ice Cream Sandwich up to, but not including, KitKat;
		// other versions keep their default layer type.
		if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
							&& currentapiVersion < Build.VERSION_CODES.KITKAT) {
			parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		setContentView(parentView);

	}

	private void addHelpButton() {

		TextView info = new TextView(QkGameModeSelectorActivity.this);
		info.setText("?");
		// Semi-transparent white, with alpha 0x99. The font size is 8% of the screen width, e.g.
		// 86 px on a 1080 px wide screen.
		info.setTextColor(Color.parseColor("#99FFFFFF"));
		int fontSize = (int) (screenWidth * 0.08f);
		int rMargin = DpHelper.dipsToIntPixels(5, this);
		info.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		FrameLayout.LayoutParams lp =
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		lp.setMargins(0, 0, rMargin, 0);
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(QkGameModeSelectorActivity.this, QkWebActivity.class);
				// Opens the backend's news info page in the in-app web view, passing the URL under
				// the "KEY_URL" extra.
				String url = String.format("%s/?infopage=news", ProductHelper.getBackendLink(
								QkGameModeSelectorActivity.this));
				intent.putExtra("KEY_URL", url);
				startActivity(intent);
			}
		});

		parentView.addView(info, lp);

	}

	/**
	 * The mode number comes from the listener callbacks: classic passes 0 and lifeline passes 1.
	 */
	private void startGame(int mode) {
		if (opponent == null) {
			QkPermissionsHelper.createRandomGamePermission(dbHandler, user, mode, this);
		} else {
			QkPermissionsHelper.createGamePermission(dbHandler, user, opponent, mode, this);
		}
	}

	@Override
	public void selected() {
		// Only fades the title out over one second; the mode itself is handled by the callbacks
		// below.
		ViewPropertyAnimator.animate(title).setDuration(1000).alpha(0);
	}

	@Override
	public void classicModeSelected() {
		startGame(0);
		startedGame = true;

	}

	@Override
	public void lifelineModeSelected() {
		startGame(1);
		startedGame = true;
	}
}
