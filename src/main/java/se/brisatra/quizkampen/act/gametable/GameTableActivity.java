/*
 * Shows the signed-in player's games as one scrolling table. Games from the local database, plus
 * uncleared monthly quizzes, are split by state into your-turn, waiting and finished sections,
 * each with its own adapter, and merged into a list view under a profile header. Refreshes come
 * from swipe, the action bar, resume and two broadcast actions. Each one chooses between a full
 * active-games request and a request for the queued game ids, saves the result and rebuilds the
 * sections through updateViewWithGames. That rebuild can also raise invite and result dialogs, and
 * it rebuilds the corner promotion and the action bar. The section lists are created once in
 * onCreate before initGUI and then refilled in place, so the adapters stay bound to the same list
 * objects.
 */
package se.brisatra.quizkampen.act.gametable;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import packageverify.PackageVerifier;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.BragCallback;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.MonthlyQuizRuleActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable1;
import se.brisatra.quizkampen.act.game.TutorialGameTable3;
import se.brisatra.quizkampen.act.login.NewGameTableUserActivity;
import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.act.newgame.ShareActivity;
import se.brisatra.quizkampen.act.settings.SettingsActivity;
import se.brisatra.quizkampen.act.stats.StatisticsMenuActivity;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameIdTuple;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.InviteDialog;
import se.brisatra.quizkampen.dialogs.InviteDialogListener;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.notifications.QkRegistrationIntentService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.NotificationView;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubViewWrapper;
import se.brisatra.quizkampen.views.mopub.BannerWrapperAdListener;
import se.brisatra.quizkampen.views.mopub.MoPubErrorCodeWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubViewWrapper;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * Also acts as the listener for invite dialogs, for the finished-section clear button and for the
 * corner promotion button, which call back into invitationAccepted, isShown, clearGames, onTvClick
 * and onURLClick.
 */
public class GameTableActivity extends QkBackgroundActivity implements InviteDialogListener, ClearedGamesListener,
		CornerButtonListner {

	/**
	 * Upper bound for the banner loading dialog: showBannerProgressDialog posts hideBannerRunnable
	 * after this many milliseconds, so the dialog closes after 4 seconds even if the ad never
	 * reports back.
	 */
	public static final int BANNER_LIMIT = 4000; // Millis

	public static final String INTENT_KEY_GAME_TYPE = "game_type";
	public static final String INTENT_KEY_INACTIVE_PLAYER = "inactive_player";
	public static final String KEY_NEW_GAME_MODE = "NEW_GAME_MODE";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Broadcast actions handled by DataUpdateReceiver while the activity is resumed: the first
	 * forces a "_p" refresh, the second goes through onPushRefresh's throttling.
	 */
	public static final String REFRESH_GAMETABLE_INTENT = "se.brisatra.quizkampen.REFRESH_GAMETABLE";
	public static final String REFRESH_GAMES_INTENT = "se.brisatra.quizkampen.REFRESH_GAMES";

	/**
	 * Boolean intent extra; when true, onCreate shows the friends-on-login popup instead of
	 * running the first manual refresh. The key is prefixed with the class name to keep it unique.
	 */
	public static final String SHOW_FB_ON_LOGIN_POPUP = GameTableActivity.class.getName() + ".KEY_SHOW_FB_ON_LOGIN_POPUP";

	/**
	 * Boolean extra read from the settings screen's local broadcast; when true, the logout
	 * receiver finishes this activity.
	 */
	public static final String KEY_ACTION_FINISH = GameTableActivity.class.getName() + ".KEY_ACTION_FINISH";

	private QkCornerButton nativeCornerButton;
	private CornerButton corner;
	private FrameLayout playButton;
	private View tvButton;
	private ListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ImageView statisticsBtn;
	private LinearLayout tvViewWrapper;
	private RelativeLayout cornerWrapper;

	/**
	 * Backing lists for the your-turn and waiting adapters. divideGames clears and refills them,
	 * and never reassigns them, so the adapters built in initGUI keep seeing current data.
	 */
	private ArrayList<GameTableCell> yourTurnGames, activeGames;

	private ProgressDialog progressDialog;

	/**
	 * Games that only trigger dialogs and have no section of their own; handleInviteGames and
	 * handleFinishedGames empty them after use.
	 */
	private ArrayList<GameTableCell> inviteNotifyGames;
	private ArrayList<GameTableCell> finishedNotifyGames;
	private ArrayList<GameTableCell> finishedGames;
	/**
	 * Ids of games whose invite dialog is currently open, so a refresh does not stack a second
	 * dialog for the same game; isShown removes an id again.
	 */
	private ArrayList<Long> showingInviteDialogs;

	private CustomFontTextView usernameText;
	private ImageView userAvatar;

	private DatabaseHandler mDatabaseHandler;

	private QkSettingsHelper qkSettings;

	private User mUser;

	private GameTableActivity activity;
	private GameTableAdapter yourTurnGamesAdapter, activeGamesAdapter, finishedGamesAdapter;
	private MergeListAdapter mergeAdapter;

	private View mLoggedInView;

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are only acted on while
	 * the table is in front.
	 */
	private DataUpdateReceiver dataUpdateReceiver;
	/**
	 * Stays null until the settings button is first tapped, which is when the logout receiver is
	 * registered.
	 */
	private BroadcastReceiver mLogOutSuccessfulBroadcastReceiver;

	/**
	 * Current full game set that is split into sections; local reloads add monthly quizzes to it,
	 * while a full server refresh replaces it with the response's games.
	 */
	private List<Game> games;

	private QkSettingsHelper qkSettingsHelper;

	private AbstractFacebookLoggerDelegate logger;

	private AbstractMoPubViewWrapper mMoPubBannerWrapper;

	/**
	 * Ad log panel, created only for CMO builds in initGUI; the banner callbacks check it for null
	 * before appending.
	 */
	TextView mAdLogView;

	private final View.OnClickListener onClearClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			clearGames();
		}
	};

	/**
	 * Click handler shared by all three adapters; it decides per cell whether to show who is being
	 * waited on, the monthly quiz rules or the game itself.
	 */
	final GameTableAdapter.OnGameTableClickListener ogc = new GameTableAdapter.OnGameTableClickListener() {

		@Override
		public void onGameTableClick(GameTableCell gameTableCell) {
			GameTableCellType type = gameTableCell.getGameTableCellType();
			// The aggregated waiting cell has no single game, so tapping it only lists the waiting
			// players in an OK dialog.
			if (type.equals(GameTableCellType.WAITING_ACCEPT)) {
				String waitingOn = activity.getString(R.string.games_waiting_for);
				QkHelper.showCustomOkDialog(activity, waitingOn, gameTableCell.getWaitingPlayersString());
			}else{
				SoundHandler.getInstance(activity).playSound(activity, 2);
				//Starting game
				if(gameTableCell.getQkGame() instanceof QkMonthlyQuiz && QkSettingsHelper.shouldShowMonthlyQuizRules(GameTableActivity.this) &&
						gameTableCell.getQkGame().getGameState() == GameState.MY_TURN && !gameTableCell.getQkGame().youTimedOut()){
					// The rules screen replaces the game only for a monthly quiz whose rules
					// should still be shown, that is on the player's turn and that the player has
					// not timed out of; every other tap opens GameActivity directly.
					Intent intent = new Intent(GameTableActivity.this, MonthlyQuizRuleActivity.class);
					intent.putExtra("quiz_id", gameTableCell.getQkGame().getId());
					intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
					startActivity(intent);
				}else {
					// GameActivity gets the game id, the concrete game class (so it can tell quiz
					// types apart) and the current user id.
					Intent gameIntent = new Intent(activity, GameActivity.class);
					gameIntent.putExtra(DatabaseHandler.KEY_GAME_ID, gameTableCell.getQkGame().getId());
					gameIntent.putExtra(INTENT_KEY_GAME_TYPE, gameTableCell.getQkGame().getClass());
					gameIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
					activity.startActivity(gameIntent);
				}
			}
		}
	};

	/**
	 * Both limits are overwritten from stored settings by reloadSettings in onCreate and after
	 * each full refresh; 10 * 1000 gives the initial ten-second manual limit.
	 */
	private int autoRefreshLimit = 0;
	private int manualRefreshLimit = 10 * 1000;

	private TutorialGameTable1 tutorialGameTable1;
	private TutorialGameTable3 tutorialGameTable3;

	private Handler handler = new Handler();

	/**
	 * Runs BANNER_LIMIT ms after the banner dialog opens. It closes that dialog and then shows
	 * result dialogs for finished monthly quizzes, which are held back until the banner dialog is
	 * gone.
	 */
	private Runnable hideBannerRunnable = new Runnable(){
		@Override
		public void run() {
			hideBannerProgressDialog();
			List<QkMonthlyQuiz> quizzes = new ArrayList<>();
			if (games != null) {
				for(Game game : games){
					if(game instanceof QkMonthlyQuiz){
						quizzes.add((QkMonthlyQuiz) game);
					}
				}
				showDialogForFinishedQuizzes(quizzes);
			}
		}
	};

	private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;

	/**
	 * The banner is destroyed before super.onDestroy, and the pending hide runnable is removed so
	 * it cannot show dialogs for a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (mMoPubBannerWrapper != null) {
			mMoPubBannerWrapper.destroy();
		}

		super.onDestroy();

		handler.removeCallbacks(hideBannerRunnable);
		mDatabaseHandler.close();
	}

	/**
	 * Back is swallowed while either game-table tutorial is active, so the user cannot leave
	 * mid-tutorial.
	 */
	@Override
	public void onBackPressed() {
		if ((tutorialGameTable1 != null && tutorialGameTable1.isActive()) ||
				(tutorialGameTable3 != null && tutorialGameTable3.isActive()))
			return;

		super.onBackPressed();
	}

	/**
	 * Maps the screen density to the token that replaces "RES" in the corner image URL; densities
	 * without their own case fall through to the default branch.
	 */
	private String getSizeSuffix() {

		int densityDpi = getResources().getDisplayMetrics().densityDpi;

		String suffix;
		switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				suffix = "ldpi";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				suffix = "mdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				suffix = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				suffix = "xhdpi";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
			default:
				suffix = "xxhpi";
				break;
		}
		return suffix;
	}

	private void addCorner(View view) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cornerWrapper.addView(view, lp);
	}

	/**
	 * Same placement as addCorner but with the standard side margin as right padding, so the
	 * native button lines up with the list content.
	 */
	private void addNativeCorner(View view) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		int margin = (int) getResources().getDimension(R.dimen.qk_side_margin);
		view.setPadding(0, 0, margin, 0);
		cornerWrapper.addView(view, lp);
	}

	/**
	 * Inflates the full-width TV button into the header wrapper above the play button; a tap goes
	 * through onTvClick.
	 */
	private void addAboveStartNewGameButton() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		tvButton = li.inflate(R.layout.game_table_start_tv, null, false);
		tvViewWrapper.addView(tvButton, lp);

		tvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTvClick();
			}
		});
	}

	/**
	 * Exactly one promotion style is visible at a time: this one hides the native corner and the
	 * whole corner wrapper.
	 */
	private void showButtonAboveStartNewGame() {
		if (tvButton != null) {
			tvButton.setVisibility(View.VISIBLE);
		}
		if (nativeCornerButton != null) {
			nativeCornerButton.setVisibility(View.GONE);
		}

		cornerWrapper.setVisibility(View.GONE);
	}

	private void showCornerButton() {
		if (tvButton != null) {
			tvButton.setVisibility(View.GONE);
		}
		if (corner != null) {
			corner.setVisibility(View.VISIBLE);
		}
		if (nativeCornerButton != null) {
			nativeCornerButton.setVisibility(View.GONE);
		}
		cornerWrapper.setVisibility(View.VISIBLE);
	}

	private void showNativeCornerButton() {
		if (tvButton != null) {
			tvButton.setVisibility(View.GONE);
		}
		if (nativeCornerButton != null) {
			nativeCornerButton.setVisibility(View.VISIBLE);
		}
		if (corner != null) {
			corner.setVisibility(View.GONE);
		}
		cornerWrapper.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the promotion slot from the stored settings each time the table updates. Any
	 * earlier views are dropped first, then the action string picks the style: "tv_full" gives the
	 * TV button, "tvn" the native corner, and any other action with a non-empty corner image URL
	 * gives an image corner.
	 */
	private void addActionButton() {

		// Remove all
		if (corner != null || nativeCornerButton != null) {
			// Clearing the wrapper and the fields makes each call start from nothing, so a change
			// of action between refreshes never leaves an old button on screen.
			cornerWrapper.removeAllViews();
			corner = null;
			nativeCornerButton = null;
		}

		if (tvButton != null) {
			tvViewWrapper.removeAllViews();
			tvButton = null;
		}

		String action = qkSettings.getAction();
		String cornerImageUrl = qkSettings.getCornerImageURL();
		if (action == null) {
			action = "";
		}

		if (cornerImageUrl == null) {
			cornerImageUrl = "";
		}

		// Null action and URL were turned into empty strings above, so these equals checks cannot
		// throw; with an empty action and an empty URL, nothing is added.
		if (action.equals("tv_full")) {
			if (tvButton == null)
				addAboveStartNewGameButton();
			showButtonAboveStartNewGame();

		} else if (action.equals("tvn")) {
			// A native corner needs no image URL; it is built with this activity as its listener.
			if (nativeCornerButton == null) {
				nativeCornerButton = new QkCornerButton(this, this);
				addNativeCorner(nativeCornerButton);
			}
			showNativeCornerButton();

		} else if (!cornerImageUrl.equals("")) {
			// Records whether this call created the button, so it is added to the wrapper only
			// once.
			boolean firstLoadCorner = false;
			if (corner == null) {
				corner = new CornerButton(this);
				firstLoadCorner = true;
			}

			corner.setCornerButtonListner(this);

			// Set the size
			String suffix = getSizeSuffix();
			// The density token is placed into the URL template, e.g. ".../corner_RES.png" on a
			// high-density screen becomes ".../corner_hdpi.png".
			cornerImageUrl = cornerImageUrl.replace("RES", suffix);

			String url = qkSettings.getCornerURL();

			// "tvc" gets the side-margin padding like the native corner; other image corners sit
			// flush with the edge.
			if (action.equals("tvc")) {
				int margin = (int) getResources().getDimension(R.dimen.qk_side_margin);
				corner.setPadding(0, 0, margin, 0);
			} else {
				corner.setPadding(0, 0, 0, 0);
			}

			corner.setCornerURL(url, cornerImageUrl, action);

			if (firstLoadCorner)
				addCorner(corner);

			showCornerButton();
		}
	}

	/**
	 * Every resume re-syncs with stored state: it registers the receiver, reloads the user,
	 * redraws from the database with alerts, registers for push and then decides whether to
	 * contact the server.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// When checkVersion reports true, the app is restarted through startApp and this activity
		// is finished.
		boolean installed = QkSettingsHelper.checkVersion(this);

		if (installed) {
			QkSettingsHelper.startApp(this);
			finish();
		}

		// Register the receiver
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		// Both refresh actions share one receiver; the matching unregister is in onPause.
		IntentFilter intentFilter = new IntentFilter(REFRESH_GAMETABLE_INTENT);
		intentFilter.addAction(REFRESH_GAMES_INTENT);

		registerReceiver(dataUpdateReceiver, intentFilter);

		// The user is read again because other screens may have changed the stored user while this
		// one was paused.
		mUser = mDatabaseHandler.getUser(mUser.getId());
		mDatabaseHandler.saveCurrentUser(mUser.getId(),
				QkSettingsHelper.getSelectedLanguage(this), this);
		setCurrentUserGfx();

		// Local data is drawn right away with alerts, so the table and any pending invite or
		// result dialogs appear before the server answers.
		updateWithGamesFromLocalDb(true);

		registerForPushNotifications();

		// The refresh runs after the local redraw; a server response redraws the table again when
		// it arrives.
		onResumeRefresh();

		// Guest users get the tutorial overlay; initTutorial itself checks which steps have
		// already been seen.
		if (QkSettingsHelper.isGuestUser(this)) {
			initTutorial();
		}

	}

	/**
	 * The refresh limits come from stored settings, so calling this after a server refresh also
	 * applies any new limits the server sent.
	 */
	private void reloadSettings() {
		qkSettings = mDatabaseHandler.getSettings();
		manualRefreshLimit = qkSettings.getRefreshFrequency();
		autoRefreshLimit = qkSettings.getAutoFullRefreshFreq();
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * the catch makes onPause tolerate that.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Unregister receiver
			if (dataUpdateReceiver != null)
				unregisterReceiver(dataUpdateReceiver);
		} catch (IllegalArgumentException iae) {
		}
	}

	/**
	 * Setup order matters: locale, database, settings, user, the section lists and only then
	 * initGUI, because the adapters wrap those lists and the banner check needs mUser.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the correct locale
		if (QkLanguageHelper.isUsingMultiLanguage(this))
			QkLanguageHelper.loadLocale(this);

		activity = this;

		// The database handler stays open for the whole activity and is closed in onDestroy.
		mDatabaseHandler = new DatabaseHandler(this);
		mDatabaseHandler.resetStack();

		qkSettingsHelper = mDatabaseHandler.getSettings();

		logger = FacebookLoggerDelegateProvider.newLogger(this);

		// Must run before the checks below, since it is what assigns qkSettings.
		reloadSettings();

		// Prepare a full refresh when lifeline and coins data is missing
		if (!qkSettings.hasLifelineAndCoinsData()
				|| qkSettings.getStartingCoins() == 0) {
			// Zero starting coins is treated the same as missing lifeline and coin data: either
			// one marks the next refresh as a full one.
			QkRefreshGametableHelper.setPrepareFullRefresh(this);
		}

		// The intent must carry KEY_USER_ID in its extras; the whole screen is built for that
		// user.
		final long user_id = getIntent().getExtras().getLong(
				DatabaseHandler.KEY_USER_ID);
		mUser = mDatabaseHandler.getUser(user_id);
		mUser.setFulmium(ProductHelper.isFulmium(this));

		mDatabaseHandler.saveUser(mUser);

		QkSettingsHelper.setCurrentUserId(this, mUser);

		// For IAP
		qkIapHelper = new QkIapHelper(this, mDatabaseHandler, getPubKey(), null);

		// Each list is allocated exactly once here, and initGUI hands them to the adapters.
		showingInviteDialogs = new ArrayList<>();

		// Lists for the games shown in the adapters and the games to notify about

		yourTurnGames = new ArrayList<>();
		activeGames = new ArrayList<>();
		finishedGames = new ArrayList<>();
		inviteNotifyGames = new ArrayList<>();
		finishedNotifyGames = new ArrayList<>();
		// initGUI also sets up swipe-to-refresh, which calls onManualRefresh.
		initGUI();

		// The popup and the first manual refresh are alternatives; the popup is also skipped while
		// a tutorial bubble is on screen.
		if (getIntent().getBooleanExtra(SHOW_FB_ON_LOGIN_POPUP, false) && !TutorialBubbleView.isShowing()) { // Make sure tutorial isn't showing before
			showFacebookFriendsOnLoginPopup();
		} else {
			onManualRefresh();
		}
	}

	/**
	 * setIntent makes the newest intent visible to getIntent, so the inactive-player check in
	 * onStart sees extras delivered to an already running activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The extra holds the inactive player's name, which is put into the message. Yes opens the
		// share screen in inactive-player mode, and cancel just closes the dialog.
		if (getIntent().hasExtra(INTENT_KEY_INACTIVE_PLAYER)) {
			new CustomDialog.Builder(this)
					.withTitle(getString(R.string.inactive_player_title))
					.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.cancel), null, true, false)
					.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(GameTableActivity.this, ShareActivity.class);
							i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
							i.putExtra(INTENT_KEY_INACTIVE_PLAYER, true);
							startActivity(i);
						}
					}, true, false)
					.withText(String.format(getString(R.string.inactive_player_message), getIntent().getStringExtra(INTENT_KEY_INACTIVE_PLAYER)))
					.setCancelable(true)
					.setShowClose(true)
					.build().show();
		}
	}

	/**
	 * Starts the registration service for push notifications
	 */
	private void registerForPushNotifications() {
		// Registration runs only when Play Services reports SUCCESS; in any other case
		// checkPlayServices returns false.
		if (checkPlayServices()) {
			Intent intent = new Intent(this, QkRegistrationIntentService.class);
			startService(intent);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false, both when a resolution dialog is shown and
		// when the device is only logged as unsupported.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	private void setCurrentUserGfx() {
		usernameText.setText(mUser.getName());
		AvatarFactory.setAvatarForUser(activity, userAvatar, mUser, false);
	}

	/**
	 * Adds a badge to the top-right of the play button, 10dp in from the top and from the right,
	 * when a new game mode should be announced.
	 */
	private void addPlayButtonLifelineNotification(){

		// The server's lifeline and CQM flags are copied into preferences first, because the
		// should-show check below reads from those preferences.
		QkSettingsHelper.setLifelinesEnabled(getContext(), qkSettings.isUsingLifeLineMode());
		QkSettingsHelper.setCqmEnabled(getContext(), qkSettings.isCqmEnabled());

		// A badge is added on each call where the check passes; initGUI is the only caller shown.
		if(QkSettingsHelper.shouldShowNewGameModeNotfication(getContext())) {
			NotificationView notificationView = new NotificationView(getContext());

			FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);


			nlp.gravity = Gravity.TOP | Gravity.RIGHT;

			int topMargin = DpHelper.asIntPixels(10, getContext());
			int rightMargin = DpHelper.asIntPixels(10, getContext());

			nlp.setMargins(0, topMargin, rightMargin, 0);

			playButton.addView(notificationView, nlp);
		}
	}

	/**
	 * Builds the whole screen once: an optional ad banner, the play button, three adapters merged
	 * into the list, the profile header, the promotion wrapper, the footer with social links and
	 * the version, and the swipe handler.
	 */
	@SuppressLint("SetTextI18n")
	private void initGUI() {
		setContentView(R.layout.game_table);

		// BANNER IMPL
		if (QkSettingsHelper.shouldShowAds(this, mUser)) {
			// Banner setup runs only when ads should be shown to this user; otherwise
			// mMoPubBannerWrapper stays null and onDestroy skips it.
			LinearLayout gameTableParent = (LinearLayout) findViewById(R.id.game_table_parent);
			final String adUnitId = getString(QkHelper.isCmo() ? R.string.mopub_banner_id_android_cmo :
					R.string.mopub_banner_id_android);
			// The loading dialog opens before the ad request, and both banner callbacks close it;
			// hideBannerRunnable closes it in any case after BANNER_LIMIT ms.
			showBannerProgressDialog();
			// A failure while creating the banner view is logged and leaves the wrapper null,
			// which makes the listener, load and insert steps below skip.
			try {
				mMoPubBannerWrapper = new MoPubViewWrapper(this);
			} catch (Exception e) {
				Log.e(getClass().getCanonicalName(), "WebView probably not found", e);
			}
			// The listener is set before loadAd so that the first load result reaches these
			// callbacks.
			if (mMoPubBannerWrapper != null) {
				mMoPubBannerWrapper.setBannerAdListener(new BannerWrapperAdListener() {
					@Override
					public void onBannerLoaded(@NonNull AbstractMoPubViewWrapper bannerWrapper) {
						Log.e("BANNER LOADED", "");
						String report = bannerWrapper.getLastReport();
						if (mAdLogView != null && !TextUtils.isEmpty(report)) {
							mAdLogView.append("\n\n" + new SimpleDateFormat("hh:mm:ss", Locale.ENGLISH).format(new Date()) + " SUCCESSFUL LOAD:\n" + report);
						}
						hideBannerProgressDialog();
					}

					@Override
					public void onBannerFailed(@NonNull AbstractMoPubViewWrapper bannerWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {
						Log.e("BANNER FAILED TO LOAD", errorCode.getCode().name());
						if (mAdLogView != null) {
							mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " BANNER FAILED TO LOAD: " + errorCode.getCode().name());
						}
						hideBannerProgressDialog();
					}
				});
				mMoPubBannerWrapper.setAdUnitId(adUnitId);
				mMoPubBannerWrapper.loadAd();
			}
			// Window parameters for a full-width strip 50dp high at the bottom; they are used to
			// add the CMO refresh button.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = DpHelper.asIntPixels(50, this);
			lp.gravity = Gravity.BOTTOM;
			// Diagnostic panel for CMO builds only: the latest ad report, a green button that
			// forces an ad refresh, and timestamped load results appended by the banner callbacks.
			if (QkHelper.isCmo()) {
				mAdLogView = new TextView(this);
				mAdLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
				mAdLogView.setBackgroundColor(Color.WHITE);
				mAdLogView.setTextColor(Color.BLACK);
				mAdLogView.setTextSize(12);
				mAdLogView.setVerticalScrollBarEnabled(true);
				mAdLogView.setGravity(Gravity.BOTTOM);
				mAdLogView.setPadding(12, 0, 12, 0);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// Each change to the log text fades the panel out over 500 ms and back in over
					// 500 ms, so new entries are easy to notice.
					mAdLogView.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								mAdLogView.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(@NonNull Animator animation) {

									}

									@Override
									public void onAnimationEnd(@NonNull Animator animation) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											mAdLogView.animate().alpha(1.0f).setDuration(500).start();
										}
									}

									@Override
									public void onAnimationCancel(Animator animation) {

									}

									@Override
									public void onAnimationRepeat(Animator animation) {

									}
								}).start();
							}
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});
				}
				// The panel starts with the banner's last report before any callback has fired.
				mAdLogView.setText(mMoPubBannerWrapper.getLastReport());
				if (gameTableParent != null) {
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) gameTableParent.getLayoutParams();
					// The parent's bottom margin grows by 50dp to make room for the bottom strip.
					layoutParams.bottomMargin += DpHelper.asIntPixels(50, this);
					Button cmoRefreshButton = new Button(this);
					gameTableParent.addView(cmoRefreshButton, lp);
					LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							DpHelper.asIntPixels(250, this));
					textViewLayoutParams.gravity = Gravity.BOTTOM;
					gameTableParent.addView(mAdLogView, textViewLayoutParams);
					cmoRefreshButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMoPubBannerWrapper.forceRefresh();
						}
					});
					cmoRefreshButton.setBackgroundColor(Color.GREEN);
					cmoRefreshButton.setText("Refresh ad");
				}
			}
			// The banner view is inserted only after the listener and ad unit are in place, and
			// only if creating the wrapper succeeded.
			if(mMoPubBannerWrapper != null) {
				insertBanner(mMoPubBannerWrapper.getView());
			}
		}
		// --- BANNER IMPL ---


		int sidePadding = (int) getResources().getDimension(
				R.dimen.qk_side_margin);
		// The play button spans the screen minus both side margins, e.g. 1080 px wide with 48 px
		// margins gives 984 px.
		int buttonWidth = screenWidth - 2 * sidePadding;
		playButton = NewGameTableUserActivity.createPlayButton(this,
				buttonWidth);

		// Must run after playButton exists, because the badge is added to it.
		addPlayButtonLifelineNotification();

		listView = (ListView) findViewById(R.id.list);

		// With ads, the list gets 80 px of bottom padding so the last rows can scroll clear of the
		// banner area.
		if (QkSettingsHelper.shouldShowAds(this, mUser)) {
			listView.setPadding(sidePadding, 0, sidePadding, 80);
		}

		// Create the adapters
		yourTurnGamesAdapter = new GameTableAdapter(getContext(), yourTurnGames, mUser);
		// Only the your-turn adapter gets the play button; its row is the empty placeholder cell
		// that divideGames always appends.
		yourTurnGamesAdapter.setOnGameTableClickListener(ogc);
		yourTurnGamesAdapter.setPlayButton(playButton);

		activeGamesAdapter = new GameTableAdapter(getContext(), activeGames,
				mUser);
		activeGamesAdapter.setQkHeaderView(new QkHeaderView(getContext(),
				R.string.games_waiting_for, (int) getResources().getDimension(
				R.dimen.qk_list_top_margin), true));
		activeGamesAdapter.setOnGameTableClickListener(ogc);

		finishedGamesAdapter = new GameTableAdapter(getContext(), finishedGames,
				mUser);
		QkHeaderView qkHeaderView = new QkHeaderView(getContext(), R.string.games_finished_games, (int) getResources().getDimension(
				R.dimen.qk_list_top_margin),
				true);
		qkHeaderView.setClearButton(onClearClickListener);
		finishedGamesAdapter.setQkHeaderView(qkHeaderView);
		finishedGamesAdapter.setOnGameTableClickListener(ogc);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

		// The adapters are added in display order: your turn, then waiting, then finished.
		mergeAdapter = new MergeListAdapter();

		mergeAdapter.addAdapter(yourTurnGamesAdapter);
		mergeAdapter.addAdapter(activeGamesAdapter);
		mergeAdapter.addAdapter(finishedGamesAdapter);

		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Profile header with name, avatar and the corner promotion wrapper; it becomes the first
		// list header.
		mLoggedInView = li.inflate(R.layout.logged_in_avatar_fragment, null, false);

		// Where the avatar, logged in etc. should be stored
		usernameText = (CustomFontTextView) mLoggedInView.findViewById(R.id.usernameText);
		cornerWrapper = (RelativeLayout) mLoggedInView.findViewById(R.id.cornerWrapper);
		userAvatar = (ImageView) mLoggedInView.findViewById(R.id.avatarImage);



		// The enterprise product shows the user's tag line and a bold name in the header.
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			((TextView) mLoggedInView.findViewById(R.id.loggedInAsText))
					.setText(mUser.getTagLine());
			usernameText.setTypeface(usernameText.getTypeface(), Typeface.BOLD);
		}

		// Footer with social links and the app version.
		ViewGroup brisaTraView = (ViewGroup) li.inflate(R.layout.brisatra_banner, null, false);
		ImageView gameTableFacebookButton = (ImageView) brisaTraView.findViewById(R.id.gametable_facebook_button);
		ImageView gameTableVkButton = (ImageView) brisaTraView.findViewById(R.id.gametable_vk_button);
		ImageView gameTableTwitterButton = (ImageView) brisaTraView.findViewById(R.id.gametable_twitter_button);

		// The VK button shows only when VkHelper allows it and opens the backend's VK redirect in
		// a browser.
		if (!VkHelper.shouldShowVk(this)) {
			gameTableVkButton.setVisibility(View.GONE);
		} else {
			gameTableVkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = String.format("%s/?redirect=vk", ProductHelper.getBackendLink(GameTableActivity.this));
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		}

		// Outside the enterprise product, Facebook and Twitter open the backend's redirect URLs in
		// a browser.
		if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {

			final String FacebookDesc = getResources().getString(R.string.facebook_desc);
			gameTableFacebookButton.setContentDescription(FacebookDesc);

			final String twitterDesc = getResources().getString(R.string.twitter_desc);
			gameTableTwitterButton.setContentDescription(twitterDesc);

			gameTableFacebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = String.format("%s/?redirect=facebook", ProductHelper.getBackendLink(GameTableActivity.this));
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});

			gameTableTwitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = String.format("%s/?redirect=twitter", ProductHelper.getBackendLink(GameTableActivity.this));
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		} else {
			// In the enterprise product the social buttons are hidden and also removed from the
			// footer, and the company logo takes their place.
			gameTableFacebookButton.setVisibility(View.GONE);
			gameTableTwitterButton.setVisibility(View.GONE);

			brisaTraView.removeView(gameTableFacebookButton);
			brisaTraView.removeView(gameTableTwitterButton);

			QkEnterpriseConfigurationHelper instance = QkEnterpriseConfigurationHelper
					.getInstance(this);

			// The logo's width is capped at the width of the bundled bottom logo drawable.
			ImageView target = (ImageView) brisaTraView.findViewById(R.id.imageView1);
			instance.loadCompanyLogo(this, target, false);

			target.setMaxWidth(
					FeoGraphicsHelper.getWidth(this, R.drawable.gametable_feo_logo_bottom));
		}

		CustomFontTextView version = (CustomFontTextView) brisaTraView.findViewById(R.id.version);

		// The version line is half transparent; staging builds show it large and red so they are
		// easy to tell apart.
		ViewHelper.setAlpha(version, 0.5F);
		try {
			String pkg = getPackageName();
			version.setText(version.getText() + " "
					+ PackageVerifier.fetchPackageInfo(getPackageManager(), pkg, 0).versionName);
			// The version name is appended to the label's existing text; if the package lookup
			// fails, "?" is appended instead.
			if (ProductHelper.isStaging(this)) {
				version.setTextColor(Color.RED);
				version.setShadowLayer(1, 2, 2, Color.argb(255, 255, 255, 255));
				version.setTextSize(30);
			}
		} catch (PackageManager.NameNotFoundException e) {
			version.setText(version.getText() + " ?");
		}

		// Headers and footers are added before setAdapter.
		listView.addFooterView(brisaTraView);

		// Second header: an empty holder that addActionButton fills with the TV button when
		// needed.
		tvViewWrapper = new LinearLayout(this);
		listView.addHeaderView(mLoggedInView);
		listView.addHeaderView(tvViewWrapper);

		// The merge adapter presents the three section adapters as one list under the two headers.
		listView.setAdapter(mergeAdapter);

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundHandler.getInstance(activity).playSound(activity,
						2);
				showNewGameActivity();
			}
		});

		// Swipe to refresh
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					// A swipe goes through the same throttled path as the refresh button.
					@Override
					public void onRefresh() {
						onManualRefresh();
					}
				});
	}

	/**
	 * Runs two guest tutorials in sequence. Step 1 highlights the play button until it has been
	 * seen; step 3 highlights a game row once step 1 is seen, if step 3 is not yet seen and there
	 * is at least one real your-turn game.
	 */
	private void initTutorial(){
		// A radius of 37 dp, used for all eight values of the rounded highlight's corners.
		int rd = DpHelper.dipsToIntPixels(37, getContext());
		int[] cornerRadius = new int[]{rd, rd, rd, rd, rd, rd, rd, rd};

		if(!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_TABLE_1, TutorialGameTable1.SEEN_TIME)){

			tutorialGameTable1 = new TutorialGameTable1(getContext(), false, null);
			tutorialGameTable1.addTargetView(
				new TutorialTarget(playButton, TutorialTarget.TargetViewType.ROUNDED_RECT, cornerRadius)
			);
			tutorialGameTable1.insert();
			tutorialGameTable1.show();
			tutorialGameTable1.step();
		}
		// yourTurnGames always holds the placeholder play-button cell, so a size above 1 means at
		// least one actual game on the player's turn.
		if(TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_TABLE_1, TutorialGameTable1.SEEN_TIME) &&
				!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_TABLE_3, TutorialGameTable3.SEEN_TIME)
				&& yourTurnGames.size() > 1){

			tutorialGameTable3 = new TutorialGameTable3(getContext(), false, null);
			tutorialGameTable3.insert();
			// The target row exists only after layout, so step 3 waits for the next global layout.
			listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself so the target is chosen only once.
					listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// Two or fewer children means only the two headers are laid out with no game
					// rows, so the tutorial is removed.
					if(listView.getChildCount() <= 2){
						tutorialGameTable3.removeAndClear();
						tutorialGameTable3 = null;
					}
					else {
						// The child at index 3 is the row that will be highlighted.
						View c = listView.getChildAt(3); 
						Object randomGame = mergeAdapter.getItem(1);
						// The tutorial is dropped if the merged item at position 1 is not a game
						// cell.
						if(!(randomGame instanceof GameTableCell)){
							tutorialGameTable3.removeAndClear();
							tutorialGameTable3 = null;
							return;
						}
						tutorialGameTable3.addTargetView(new TutorialTarget(c, TutorialTarget.TargetViewType.ROUNDED_RECT, cornerRadius));
						tutorialGameTable3.show();
						tutorialGameTable3.step();

						// Once step 3 is shown, the user stops being treated as a guest, so later
						// resumes skip initTutorial.
						QkSettingsHelper.setIsGuestUser(GameTableActivity.this, false);
					}
				}
			});
		}
	}

	/**
	 * Does nothing once the activity is finishing. The dialog is created on the UI thread, and the
	 * timeout runnable is posted on the activity's handler.
	 */
	private void showBannerProgressDialog() {
        if (!isFinishing()) {
            String loading = getResources().getString(R.string.general_loading);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(GameTableActivity.this, "", loading);
                }
            });
            // This runnable is what finally closes the dialog and shows finished-quiz dialogs if
            // no banner callback arrives first.
            handler.postDelayed(hideBannerRunnable, BANNER_LIMIT);
        }
	}

	/**
	 * Posts to the main looper so it can be called from any thread; it runs more than once per
	 * banner (callback and timeout), so the showing check and the reset to null keep repeat calls
	 * harmless.
	 */
	private void hideBannerProgressDialog() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				progressDialog = null;
			}
		});
	}

	/**
	 * Shows one result dialog for each queued game that should show its result, then empties the
	 * queue so the same results are not shown again before the next split.
	 */
	private void handleFinishedGames() {
		for (final GameTableCell gc : finishedNotifyGames) {
			final Game game = gc.getQkGame();

			if (game.shouldShowResult()) {

				GameFinishedDialog gameFinishedDialog = null;

				// Only wins get a brag callback; the callback reopens GameActivity with the brag
				// flag, the chosen brag mode and the game's class.
				if (game.getGameResult() == GameResult.WIN) {

					BragCallback bragCallback = new BragCallback() {
						@Override
						public void brag(@BragActivity.BragMode int bragMode) {

							Intent gameIntent = new Intent(GameTableActivity.this, GameActivity.class);
							gameIntent.putExtra(DatabaseHandler.KEY_GAME_ID, game.getId());
							gameIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
							gameIntent.putExtra("brag", true);
							gameIntent.putExtra(BragActivity.KEY_BRAG_MODE, bragMode);
							gameIntent.putExtra(INTENT_KEY_GAME_TYPE, game.getClass());
							GameTableActivity.this.startActivity(gameIntent);
						}
					};

					gameFinishedDialog = new GameFinishedDialog(this, game,
							mDatabaseHandler, mUser, bragCallback);

				} else {
					gameFinishedDialog = new GameFinishedDialog(this, game,
							mDatabaseHandler, mUser);
				}

				final GameFinishedDialog dialog = gameFinishedDialog;

				// The dialog is shown through runOnUiThread.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.show();
					}
				});
			}
		}

		// The queue is cleared even when no dialog was shown; divideGames refills it on the next
		// update.
		finishedNotifyGames.clear();
	}

	/**
	 * Invite games have no list section; each one that passes the permission check gets one
	 * dialog, and a second dialog is not opened while one for that game id is still tracked in
	 * showingInviteDialogs.
	 */
	private void handleInviteGames() {
		for (GameTableCell gameCell : inviteNotifyGames) {
			final Game game = gameCell.getQkGame();
			//If game shouldn't be displayed in gametable check permissions
			boolean valid = QkPermissionsHelper.checkInviteGamePermission(mDatabaseHandler, mUser,
					this.getContext(), (QkGame) game);
			// Invites that fail the permission check get no dialog here.
			if (valid) {
				final InviteDialog inviteDialog = new InviteDialog(this, game, mDatabaseHandler, this);
				// The id is recorded before the dialog is posted, so a refresh that lands right
				// after cannot open a duplicate.
				if (!showingInviteDialogs.contains(game.getId())) {
					showingInviteDialogs.add(game.getId());
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							inviteDialog.show();
						}
					});
				}
			}
		}

		// The queue is emptied after each pass; open dialogs are tracked through
		// showingInviteDialogs instead.
		inviteNotifyGames.clear();
	}

	/**
	 * All five lists are sorted with the same comparator, but only the three shown lists have
	 * adapters to notify.
	 */
	private void refreshListData() {
		Collections.sort(yourTurnGames, new SortByGameStateComparator());
		Collections.sort(activeGames, new SortByGameStateComparator());
		Collections.sort(finishedGames, new SortByGameStateComparator());
		Collections.sort(finishedNotifyGames, new SortByGameStateComparator());
		Collections.sort(inviteNotifyGames, new SortByGameStateComparator());

		yourTurnGamesAdapter.notifyDataSetChanged();
		activeGamesAdapter.notifyDataSetChanged();
		finishedGamesAdapter.notifyDataSetChanged();
	}

	private void updateWithGamesFromLocalDb() {
		updateWithGamesFromLocalDb(false);
	}

	/**
	 * A local redraw: games from the database for this user plus all uncleared monthly quizzes,
	 * passed on to updateViewWithGames.
	 */
	private void updateWithGamesFromLocalDb(boolean showAlerts) {
		// Monthly quizzes are stored separately from normal games, so they are fetched on their
		// own and appended.
		List<QkMonthlyQuiz> quizzes = QkMonthlyQuiz.getAllUncleared(this);
		games = mDatabaseHandler.getGames(mUser);
		// Appends onto the list that getGames returned, and that list becomes the activity's games
		// field.
		games.addAll(quizzes);

		updateViewWithGames(games, showAlerts);
	}

	/**
	 * A result dialog appears once per finished quiz that should show it and that the player did
	 * not time out of; the seen flag saved per quiz id stops it from repeating.
	 */
	private void showDialogForFinishedQuizzes(List<QkMonthlyQuiz> quizzes){
		for (QkMonthlyQuiz quiz : quizzes) {
            if (quiz.getGameState() == GameState.FINISHED && quiz.shouldShowGameFinishedDialog() && !quiz.youTimedOut()) {
                if (!QkSettingsHelper.hasSeenMonthlyQuizFinished(this, quiz.getId())) {
                    new GameFinishedDialog(getContext(), quiz, mDatabaseHandler, mUser, null).show();
                    QkSettingsHelper.setHasSeenMonthlyQuizFinished(this, quiz.getId());
                }
            }
        }
	}

	/**
	 * Splits games into the section lists by state: your turn, opponent's turn, finished and
	 * invites. Games waiting for acceptance are counted into one summary cell, and every game that
	 * should show a result is also queued for a dialog, whatever its state.
	 */
	private void divideGames() {
		yourTurnGames.clear();
		activeGames.clear();
		inviteNotifyGames.clear();
		finishedGames.clear();
		finishedNotifyGames.clear();

		//Check if we recently challenged a player
		long recentlyChallengedId = QkSettingsHelper.getRecentlyChallengedUser(this);
		// The recently challenged id is read once and reset to null right away, so the add-friend
		// prompt appears at most once per challenge.
		QkSettingsHelper.setRecentlyChallengedUser(this, null);

		User userToAskToAddFriend = null;

		ArrayList<User> waitingUsers = new ArrayList<>();
		int nWaitingAcceptGames = 0;

		// Each game goes into at most one section; states not listed in the switch are left out.
		for (Game game : games) {
			switch (game.getGameState()) {

				case MY_TURN:
					yourTurnGames.add(new GameTableCell(game));
					break;
				case OPPONENT_TURN:
					activeGames.add(new GameTableCell(game));
					break;
				case INVITE:
					inviteNotifyGames.add(new GameTableCell(game));
					break;
				case FINISHED:
					finishedGames.add(new GameTableCell(game));
					break;
				// Waiting games do not get their own rows, e.g. three pending challenges become
				// one cell with count 3 and three users, appended to the waiting section after the
				// loop.
				case WAITING_ACCEPT:
					nWaitingAcceptGames++;
					User opponent = game.getOpponent();
					waitingUsers.add(opponent);
					if (opponent.getId() == recentlyChallengedId) {
						userToAskToAddFriend = opponent;
					}
					// Waiting for acceptance

					break;
				default:
					break;

			}

			// This runs after the switch, so a game can appear both in a section and in the
			// result-dialog queue.
			if (game.shouldShowResult()) {
				finishedNotifyGames.add(new GameTableCell(game));
			}
		}

		// The summary cell exists only when at least one game is waiting, and it goes after that
		// section's games.
		if (nWaitingAcceptGames > 0) {
			activeGames.add(new GameTableCell(nWaitingAcceptGames, waitingUsers));
		}

		// An empty cell for the placement of the play button
		yourTurnGames.add(new GameTableCell());

		// The prompt runs after the lists are filled, for the opponent whose id matched the recent
		// challenge.
		if(userToAskToAddFriend != null)
			askFriend(userToAskToAddFriend);
	}

	/**
	 * The prompt is skipped when this opponent is already a friend; yes logs the event and then
	 * goes through the add-friend permission check.
	 */
	private void askFriend(final User friend){
		if(!mDatabaseHandler.isFriend(mUser.getId(), friend.getId())){
			new CustomDialog.Builder(this)
					.withTitle(R.string.add_friend_desc)
					.withText(String.format(getString(R.string.games_add_friend), friend.getName()))
					.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes),
							new View.OnClickListener() {
								@Override
								public void onClick(@NonNull View v) {
									FbEventsHelper.addedFriend(logger,
											qkSettingsHelper, FbEventsHelper.AddedFriendValues.FIND_OPPONENT_ASK);
									QkPermissionsHelper.checkAddFriendPermissions(mDatabaseHandler, mUser, friend, activity);
								}
							}, true, false)
					.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no), null, true, false)
					.build().show();
		}
	}

	/**
	 * Single redraw path for local reloads and server results: it splits and sorts the games,
	 * shows dialogs if asked, then rebuilds the promotion slot and the action bar, which depend on
	 * the new settings and games.
	 */
	private void updateViewWithGames(List<Game> games, boolean showAlertViews) {
		// A null result is treated as an empty table, so divideGames can iterate without a check.
		this.games = games == null ? new ArrayList<Game>() : games;
		divideGames();
		refreshListData();

		// Dialogs are shown only after refreshListData, so the lists are up to date underneath
		// them.
		if (showAlertViews) {
			handleInviteGames();
			handleFinishedGames();
		}

		// Called on every update because a refresh may change the stored action or corner URL.
		addActionButton();

		initActionBar();
	}

	private Activity getContext() {
		return this;
	}

	/**
	 * Method for refreshing local games db from server data.
	 *
	 * @param reloadType
	 */
	private void refreshGames(final String reloadType) {
		// The shared refresh handler's flag stops a second server request while one is running;
		// this covers both refresh methods.
		if (!QkRefreshGametableHelper.getHandler().isRefreshing()) {
			// Pending purchases are synced to the server before the games are fetched.
			QkIapHelper.syncPurchasesToServer(this, mDatabaseHandler, null, null);

			swipeRefreshLayout.setRefreshing(true);
			// Marks the shared handler busy before the request is queued, so a broadcast or swipe
			// arriving meanwhile is ignored.
			QkRefreshGametableHelper.getHandler().setRefreshing();
			QkApiWrapper.getInstance(this).getActiveGames(reloadType).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

				// Holds the server's popup flag from onApiSuccess until onFinish, where the
				// spinner has already been stopped.
				private boolean mShouldShowFacebookPopup = false;

				@Override
				protected void onApiSuccess(JSONObject responseBody) {
					if (responseBody != null) {

						// When the key is missing, optBoolean gives false, so the popup is not
						// shown.
						mShouldShowFacebookPopup = responseBody.optBoolean("show_fb_popup");

						QkSettingsHelper.clearGameRefreshID(mContext);

						QkGameIdTuple gt = QkGaeJsonHelper.saveUserRequestActiveGames(
								GameTableActivity.this, responseBody, mDatabaseHandler);
						User user = mDatabaseHandler.getUser(gt.getUid());

						// The response's games replace the current set, and the user is swapped
						// only if the response's user id exists in the database.
						games = gt.getGames();

						if (user != null) {
							mUser = user;
						}

						// Settings may have changed on the server, so the refresh limits and
						// corner settings are read again before the redraw.
						reloadSettings();

						QkGcmListenerService.clearNotifications(getContext());

						QkSettingsHelper.handleSuccessfullGamesReload(mContext);

						// A server refresh always redraws with alerts, so new invites and results
						// raise dialogs.
						updateViewWithGames(games, true);
					}
				}

                @Override
                public void onFinish() {
                    super.onFinish();
                    swipeRefreshLayout.setRefreshing(false);

                    // onFinish runs on success and on failure; the flag can only be true after a
                    // successful response.
                    if (mShouldShowFacebookPopup && !TutorialBubbleView.isShowing()) { // Make sure tutorial isn't showing before
                        showFacebookFriendsOnLoginPopup();
                    }
                }
            });
		}
	}

	/**
	 * Resume picks the heaviest refresh that is due: a full "_t" refresh after more than ten
	 * minutes (10 * 60 * 1000 = 600000 ms) since the last full one, otherwise "_p" if the settings
	 * say to refresh, otherwise only the queued game ids.
	 */
	private void onResumeRefresh() {
		long limit = 10 * 60L * 1000L;
		boolean shouldMakeFullRefresh = QkRefreshGametableHelper
				.moreTimeSinceLastFullRefresh(this, limit);
		boolean hasGamesToRefresh = QkSettingsHelper
				.hasGamesToRefresh(this);

		// When nothing is due, no request is made and the local redraw from onResume stands.
		if (shouldMakeFullRefresh) {
			refreshGames("_t");
		} else if (QkSettingsHelper.shouldRefreshGames(this)) {
			refreshGames("_p");
		} else if (hasGamesToRefresh) {
			refreshGamesInList();
		}

		// In the enterprise product the tag line is read again from the stored user.
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			mUser = mDatabaseHandler.getUser(mUser.getId());
			TextView tagLine = (TextView) mLoggedInView.findViewById(R.id.loggedInAsText);
			tagLine.setText(mUser.getTagLine());
		}
	}

	/**
	 * Push path: uses the server-set auto refresh limit, and when no full refresh is due it always
	 * tries the per-game refresh, which does nothing but clear notifications when no ids are
	 * queued.
	 */
	private void onPushRefresh() {
		long limit = autoRefreshLimit;
		boolean shouldMakeFullRefresh = QkRefreshGametableHelper
				.moreTimeSinceLastFullRefresh(this, limit);

		if (shouldMakeFullRefresh) {
			refreshGames("_pt");
		} else if (QkSettingsHelper.shouldRefreshGames(this)) {
			refreshGames("_p");
		} else {
			refreshGamesInList();
		}
	}

	/**
	 * Swipe and refresh button path. It is throttled by manualRefreshLimit (10000 ms until
	 * settings load), so repeated pulls inside the limit only refresh queued games or just stop
	 * the spinner.
	 */
	private void onManualRefresh() {
		boolean shouldMakeFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, manualRefreshLimit);
		boolean hasGamesToRefresh = QkSettingsHelper.hasGamesToRefresh(this);

		if (shouldMakeFullRefresh) {
			refreshGames("_m");
		} else if (hasGamesToRefresh) {
			refreshGamesInList();
		} else {
			// Nothing to fetch: a progress dialog is shown and the swipe spinner is stopped
			// directly, since no callback will stop it.
			FeoGraphicsHelper.showProgressDialog(getContext());
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Fetches only the game ids queued in settings, saves those games and the coin data, then
	 * redraws from the database with alerts and clears the queue.
	 */
	private void refreshGamesInList() {
		if (!QkRefreshGametableHelper.getHandler().isRefreshing()) {
			Context c = getContext();

			// A null list means no games are queued, so no request is sent.
			JSONArray ids = QkSettingsHelper.getGameRefreshList(c);

			if (ids != null) {
				swipeRefreshLayout.setRefreshing(true);
				QkRefreshGametableHelper.getHandler().setRefreshing();

				QkApiWrapper.getInstance(this).getGames(ids).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
					@Override
					protected void onApiSuccess(JSONObject responseBody) {
						QkGaeJsonHelper.saveGames(GameTableActivity.this, responseBody.optJSONArray("games"), mUser, mDatabaseHandler);
						QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), mUser, mDatabaseHandler);
						// The redraw reads from the database, which also brings in monthly quizzes
						// that a full refresh response does not supply.
						updateWithGamesFromLocalDb(true);
						QkSettingsHelper.clearGameRefreshID(getContext());
					}

					@Override
					protected void onFinish() {
						super.onFinish();

						swipeRefreshLayout.setRefreshing(false);
					}
				});
			}

			// Notifications are cleared whenever this runs and no refresh is in progress, even
			// with no request sent.
			QkGcmListenerService.clearNotifications(c);
		}
	}

	private void showNewGameActivity() {

		Intent newGameIntent = new Intent(this, NewGameActivity.class);
		newGameIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
		startActivity(newGameIntent);
	}

	private void showSettingsActivity() {
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		settingsIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
		startActivity(settingsIntent);
	}

	private void showStatisticsActivity() {
		Intent statisticsIntent = new Intent(this, StatisticsMenuActivity.class);
		statisticsIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
		startActivity(statisticsIntent);
	}

	/**
	 * Rebuilt on each update because the stats badge depends on the current games. Buttons are
	 * added in order: refresh (except in the enterprise product), stats, then settings.
	 */
	@Override
	public void initActionBar() {
		statisticsBtn = new ImageView(this);
		statisticsBtn
				.setImageResource(R.drawable.gametable_stats_selector);
		String statsString = getResources().getString(R.string.stats_stats);
		statisticsBtn.setContentDescription(statsString);
		statisticsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showStatisticsActivity();
			}
		});

		// The stats button gets a badge when any monthly quiz is on the player's turn and its
		// stats have not been seen; one match is enough.
		if (games != null) {
			for (Game game : games) {
				if (game instanceof QkMonthlyQuiz && game.getGameState() == GameState.MY_TURN && !QkSettingsHelper.hasSeenMonthlyQuizStats(this)) {
					// Replaces the plain button with a wrapper that holds it, so a badge can be
					// layered on top.
					statisticsBtn = new ImageViewNotificationWrapperHack(this, statisticsBtn);
					((ImageViewNotificationWrapperHack)statisticsBtn).addNotification();
					break;
				}
			}
		}

		ImageView settingsBtn = new ImageView(this);
		settingsBtn
				.setImageResource(R.drawable.gametable_settings_selector);
		String settingsString = getResources().getString(R.string.settings_desc);
		settingsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The logout receiver is registered on the first tap only, before opening
				// settings, so the settings screen can ask this activity to finish.
				if(mLogOutSuccessfulBroadcastReceiver == null) {
					LocalBroadcastManager.getInstance(GameTableActivity.this).registerReceiver(
							mLogOutSuccessfulBroadcastReceiver = new LogOutSuccessfulBroadcastReceiver(),
							new IntentFilter(SettingsActivity.class.getName()));
				}
				Bundle bundle = new Bundle();
				bundle.putLong("user_id", mUser.getId());
				FacebookLoggerDelegateProvider.newLogger(GameTableActivity.this).logEvent("EVENT_ENTER_STATS", bundle);
				showSettingsActivity();
			}
		});
		settingsBtn.setContentDescription(settingsString);

		// The refresh button is left out in the enterprise product.
		ArrayList<ImageView> buttons = new ArrayList<ImageView>();

		if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			ImageView refreshBtn = new ImageView(this);
			refreshBtn
					.setImageResource(R.drawable.actionbar_refresh_selector);
			String refreshString = getResources().getString(R.string.refresh_desc);
			refreshBtn.setContentDescription(refreshString);

			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onManualRefresh();
				}
			});

			buttons.add(refreshBtn);
		}

		buttons.add(statisticsBtn);
		buttons.add(settingsBtn);

		generateActionBar(buttons);
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
	                             Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// The result is passed on only once the popup has been shown, which is what creates the
		// delegator.
		if (mFacebookPopupDelegator != null)
			mFacebookPopupDelegator.onActivityResult(requestCode, responseCode, intent);
	}

	/**
	 * Accepting an invite changes only local data, so a database redraw without alerts is enough.
	 */
	@Override
	public void invitationAccepted() {
		updateWithGamesFromLocalDb();
	}

	/**
	 * Clears every finished game: normal games are marked cleared in the database, finished
	 * monthly quizzes are cleared and saved, and then the table is drawn again from the database.
	 */
	@Override
	public void clearGames() {
		for (Game game : games) {
			// continue stops a game that was already cleared as a normal game from reaching the
			// quiz branch.
			if (game instanceof QkGame && game.getGameState() == GameState.FINISHED) {
				mDatabaseHandler.setGameAsCleared((QkGame) game);
				continue;
			}

			if(game instanceof  QkMonthlyQuiz && game.getGameState() == GameState.FINISHED){
				((QkMonthlyQuiz)game).clear();
				((QkMonthlyQuiz)game).save(this);
			}
		}
		// The redraw omits cleared games, so the finished section empties.
		updateWithGamesFromLocalDb();
	}

	@Override
	public void isShown(long id) {
		// The boxed id is removed by value, because ArrayList<Long> has no remove(long) and
		// remove(int) would need narrowing, so the Object overload is chosen.
		showingInviteDialogs.remove(id);
	}

	/**
	 * Asks for confirmation before leaving the app; yes hands the user id and TV token to the TV
	 * app.
	 */
	private void openTVView() {

		new CustomDialog.Builder(this)
				.withTitle(R.string.itv_allow_tv_login_title)
				.withText(R.string.itv_leaving_app_mess)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes),
						new View.OnClickListener() {
							@Override
							public void onClick(@NonNull View v) {
								TvHelper.openItvApp(activity, mUser.getId(), mUser.getTvToken());
							}
						}, true, false)
				.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no), null, true, false)
				.build().show();
	}

	/**
	 * With a TV token the dialog opens at once; otherwise a TV user is created on the server,
	 * saved, and the user is reloaded to pick up the new token before the dialog opens.
	 */
	@Override
	public void onTvClick() {
		// A missing token is what triggers the server call below.
		if(mUser.getTvToken() != null){
			openTVView();
		} else {
			QkApiWrapper.getInstance(this).createTvUser().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity){
				@Override
				protected void onApiSuccess(JSONObject responseBody) {
					long uid = QkGaeJsonHelper.saveUserRequest(activity, responseBody, mDatabaseHandler);
					mUser = mDatabaseHandler.getUser(uid);
					openTVView();
				}
			});
		}
	}

	@Override
	public void onURLClick() {
		String url = qkSettings.getCornerURL();

		Intent cornerIntent;
		// URLs starting with "market" are opened by the system as store links; all others open in
		// the in-app web activity.
		if (url.startsWith("market")) {
			cornerIntent = new Intent(Intent.ACTION_VIEW);
			cornerIntent.setData(Uri.parse(url));
		} else {
			cornerIntent = new Intent(this, QkWebActivity.class);
			cornerIntent.putExtra("KEY_URL", url);
		}
		this.startActivity(cornerIntent);
	}

	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// REFRESH_GAMETABLE_INTENT always forces a "_p" refresh, while REFRESH_GAMES_INTENT
			// goes through onPushRefresh's time checks.
			if (intent.getAction().equals(REFRESH_GAMETABLE_INTENT)) {
				refreshGames("_p");
			} else if (intent.getAction().equals(REFRESH_GAMES_INTENT)) {
				onPushRefresh();
			}
		}
	}

	/**
	 * An ImageView that keeps the given button inside its own FrameLayout, so a notification badge
	 * can be drawn over the button's top-right corner.
	 */
	public static class ImageViewNotificationWrapperHack extends ImageView{

		public ImageView imageView;
		public FrameLayout frameLayout;

		public ImageViewNotificationWrapperHack(Context context, ImageView imageView) {
			super(context);

			this.imageView = imageView;

			// The wrapped button fills the frame, and badges are added on top of it.
			frameLayout = new FrameLayout(context);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			frameLayout.addView(imageView, lp);
		}

		/**
		 * Each call adds another badge view to the frame.
		 */
		public void addNotification(){
			NotificationView notificationView = new NotificationView(getContext(), true);

			FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// The badge sits in the top-right corner, 2dp from the top and 4dp from the right.
			nlp.gravity = Gravity.TOP | Gravity.RIGHT;

			int topMargin = DpHelper.asIntPixels(2, getContext());
			int rightMargin = DpHelper.asIntPixels(4, getContext());

			nlp.setMargins(0, topMargin, rightMargin, 0);

			frameLayout.addView(notificationView, nlp);
		}

	}

	private void showFacebookFriendsOnLoginPopup() {
		// The delegator is kept in a field so onActivityResult can pass results to it while the
		// popup is in use.
		mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this, mUser.getId());
		mFacebookPopupDelegator.showIfShould(this);
	}

	/**
	 * One-shot receiver for the settings screen's local broadcast.
	 */
	private final class LogOutSuccessfulBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// It unregisters itself on the first broadcast it receives, whatever that broadcast
			// contains.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			// The activity is finished only when the broadcast carries KEY_ACTION_FINISH set to
			// true.
			if (intent.getBooleanExtra(KEY_ACTION_FINISH, false)) {
				finish();
			}
		}
	}
}
