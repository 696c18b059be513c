/*
 * Hosts one game or monthly quiz for a user by swapping a single root container between a game
 * status screen, a category chooser and a question screen. onCreate reads the game and user ids
 * from the intent and loads the game from the local database. Only when that copy has no questions
 * does it fetch the game from the server; gameLoaded then shows the status view and runs the work
 * queued in onGameLoaded, such as action bar and banner setup. Child views report finished exit
 * animations through viewAnimatedOffScreen, which picks the next screen, and after a round
 * updateGame saves and uploads the answers. Broadcasts, manual pulls and pushes refresh the game
 * through the API, and interstitial and premium popups appear between rounds when ads apply.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.mobileads.WidespacePermissionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.callback.QkGsonCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameIdTuple;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizQuestion;
import se.brisatra.quizkampen.models.monthlyquiz.QkMontlyQuizWrapper;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.PremiumPlayIntent;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubInterstitialWrapper;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubViewWrapper;
import se.brisatra.quizkampen.views.mopub.InterstitialWrapperAdListener;
import se.brisatra.quizkampen.views.mopub.MoPubErrorCodeWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubInterstitialWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubViewWrapper;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;

public class GameActivity extends QkBackgroundActivity implements GameActivityActionListner,
        BragCallback, QkIapHelper.IabListener {

    public static String KEY_GAME_ID = "KEY_GAME_ID";
    public static String KEY_USER_ID = "KEY_USER_ID";

    public static final String KEY_OPPONENT_ID = "opponent_id";
    public static final String KEY_BRAG = "brag";

    private static final int QUESTION_AMOUNT = 3;

    /**
     * Holds whichever of the three screen ids was last passed to setAsCurrentView. onResume and
     * the broadcast receiver use it to tell whether the status screen is visible before refreshing
     * in place.
     */
    private int currentViewId;
    /**
     * The three screen ids serve both as View ids and as case labels in viewAnimatedOffScreen, so
     * they must stay distinct. Being final with constant initializers makes them constant
     * expressions, which a switch requires.
     */
    private final int chooseViewId = 500;
    private final int gameStatusViewId = 600;
    private final int answerQuestionViewId = 700;

    private long gameId;
    private long userId;

    private ViewGroup currentViewGroup;

    private User user;
    private QkSettingsHelper qkSettings;
    private Game game;
    private Handler handler;

    private DataUpdateReceiver dataUpdateReceiver;
    private DatabaseHandler dbHandler;

    private SwipeRefreshLayout swipeRefreshLayout;

    private CleanableView chooseCategoryView;
    private AnswerQuestionView ansView;
    private GameStatusView statusView;

    /**
     * Probabilities between 0 and 1 compared against Random.nextDouble in showPopup. The lifeline
     * value is used for lifeline games and the splash value for all other games.
     */
    private double splashFrequency;
    private double lifelineAdFrequency;
    /**
     * The delay in milliseconds between ticks of the premium popup countdown, derived from the
     * settings value in reloadSettings.
     */
    private int feoSeconds;

    /**
     * Set when a refresh broadcast arrives while the status screen is not showing. It is consumed
     * later by onResume or by updateGame's upload callback, and cleared after each successful
     * reload.
     */
    private boolean shouldRefresh;
    /**
     * True for a REFRESH_GAMES broadcast and false for REFRESH_GAMETABLE; onPushRefresh uses it to
     * choose between a partial refresh and a full one.
     */
    private boolean isShortPush;

    private Class<?> gameType;
    /**
     * Zero means no manual refresh has happened yet, which onManualReload treats as always
     * allowed. refreshLimit is overwritten from settings in reloadSettings, so the 10 second
     * initializer only holds until onCreate runs.
     */
    private long lastRefreshTime = 0;
    private long refreshLimit = 10 * 1000;
    private long autoRefreshLimit = 0;

    /**
     * Read once from the intent. The first layout of the status view consumes it and resets it, so
     * the brag screen opens at most once per flag.
     */
    private boolean wantsToBrag;

    @BragActivity.BragMode
    private int mBragMode;
    private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;
    private AbstractMoPubInterstitialWrapper mInterstitialWrapper;
    private AbstractMoPubViewWrapper mMoPubBannerWrapper;


    /**
     * The premium popup currently on screen, or null. initiatePopupWindow sets it, and it is
     * cleared by the cancel listener and by onTakeoverDismissed.
     */
    private PopupWindow pw;

    // MOP-UB CONTROLS START
    RelativeLayout mBannerWrapper;
    TextView mAdLogView;
    // MOP-UB CONTROLS END


    List<Runnable> onGameLoaded = new ArrayList<Runnable>();

    /**
     * Returns null while the question screen is not the current view, because clearUpViews clears
     * the field on every screen switch.
     */
    public AnswerQuestionView getAnsView() {
        return this.ansView;
    }

    public AbstractMoPubViewWrapper getBannerWrapper() {
        return mMoPubBannerWrapper;
    }

    public AbstractMoPubInterstitialWrapper getInterstitialWrapper() {
        return mInterstitialWrapper;
    }

    /**
     * Registers the refresh receiver on every resume, paired with unregistering it in onPause. A
     * refresh that arrived during another screen is only run here if the status screen is showing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }

        updateChatBtnState();

        IntentFilter intentFilter = new IntentFilter(
                "se.brisatra.quizkampen.REFRESH_GAMETABLE");
        intentFilter.addAction("se.brisatra.quizkampen.REFRESH_GAMES");
        registerReceiver(dataUpdateReceiver, intentFilter);
        if (shouldRefresh && currentViewId == gameStatusViewId) {
            updateActiveGames(false, "_p");
        }

        // When the version check reports true, the app is restarted from its entry point and this
        // activity closes.
        final boolean installed = QkSettingsHelper.checkVersion(this);
        if (installed) {
            QkSettingsHelper.startApp(this);
            finish();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Mirrors the registration in onResume; the receiver is created there, so it is non-null
     * whenever a resume has happened before this pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dataUpdateReceiver != null)
            unregisterReceiver(dataUpdateReceiver);
    }

    /**
     * Ad wrappers and child views are released before the superclass teardown, and the database
     * handler is closed last because child views were built with it.
     */
    @Override
    protected void onDestroy() {
        if (mMoPubBannerWrapper != null) {
            mMoPubBannerWrapper.destroy();
        }
        if (mInterstitialWrapper != null) {
            mInterstitialWrapper.destroy();
        }
        clearUpViews();
        super.onDestroy();
        dbHandler.close();
    }

    /**
     * Order matters here: the database handler must exist before the billing helper and
     * reloadSettings read from it. The banner runnable must be queued before loadGameOnStart,
     * because when the local game already has questions, gameLoaded runs synchronously inside this
     * method and drains the queue at once.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        handler = new Handler();

        dbHandler = new DatabaseHandler(this);
        qkIapHelper = new QkIapHelper(this, dbHandler, getPubKey(), this);

        reloadSettings();

        // The same extras are read again by loadLocalGame, which overwrites these fields on each
        // reload.
        gameId = getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
        userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        gameType = (Class<?>) getIntent().getSerializableExtra("game_type");
        // Opening a monthly quiz marks it as seen right away, keyed by the game id.
        if (gameType.equals(QkMonthlyQuiz.class)) {
            QkSettingsHelper.setHasSeenMonthlyQuiz(this, gameId);
        }

        wantsToBrag = getIntent().getBooleanExtra(KEY_BRAG, false);
        mBragMode = getIntent().getIntExtra(BragActivity.KEY_BRAG_MODE, BragActivity.BRAG_MODE_CLASSIC);

        // The user is read after the unsynced coin cache is refreshed, so the loaded User reflects
        // the current unsynced coin count.
        dbHandler.updateUnsyncedCoinsCache(userId);
        user = dbHandler.getUser(userId);

        // This LinearLayout is the root that setAsCurrentView empties and refills on each screen
        // change. Giving it the content id lets findViewById(android.R.id.content) return it, for
        // example in addCmoControls.
        currentViewGroup = new LinearLayout(this);
        currentViewGroup.setId(android.R.id.content);
        setContentView(currentViewGroup);
        // Runs after the game is first loaded. The banner and debug controls need the user and
        // game, and the finished-game dialog passes this activity as the brag callback only when
        // the result is a win.
        onGameLoaded.add(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initBanner();
                        if (QkHelper.isCmo()) {
                            addCmoControls();
                        }
                        if (game.shouldShowGameFinishedDialog()) {
                            new GameFinishedDialog(GameActivity.this.getContext(), game, dbHandler, user,
                                    game.getGameResult() == GameResult.WIN ? GameActivity.this : null).show();
                        }

                    }
                });

            }
        });
        loadGameOnStart(gameId);

    }

    /**
     * Copies settings into fields. The settings values are scaled by their getters, so
     * refreshLimit and autoRefreshLimit are only cast, while feoSeconds is multiplied by 1000; for
     * example a value of 1.5 gives a 1500 ms countdown tick.
     */
    private void reloadSettings() {
        qkSettings = dbHandler.getSettings();
        refreshLimit = (long) qkSettings.getRefreshFrequency();
        autoRefreshLimit = (long) qkSettings.getAutoFullRefreshFreq();
        splashFrequency = qkSettings.getSplashFrequency();
        lifelineAdFrequency = qkSettings.getLifelineAdFrequency();
        feoSeconds = (int) (1000 * (qkSettings.getFeoSeconds()));
    }

    /**
     * Builds the banner wrapper only when ads apply. Automatic refresh is turned off, and the
     * wrapper's view is later moved into the premium popup by initiatePopupWindow.
     */
    private void initBanner() {
        if (QkSettingsHelper.shouldShowAds(GameActivity.this, user)) {
            mMoPubBannerWrapper = new MoPubViewWrapper(this);
            String adUnitId = getString(QkHelper.isCmo() ?
                    R.string.mopub_banner_id_android_cmo :
                    R.string.mopub_banner_id_android
            );
            mMoPubBannerWrapper.setAdUnitId(adUnitId);
            mMoPubBannerWrapper.setAutoRefreshEnabled(false);
        }
    }

    /**
     * Adds a debug panel under the content root with load and show buttons and a scrolling log of
     * interstitial events. It runs only when QkHelper.isCmo() is true, and the panel is added only
     * on API level 14 and up, since the whole block sits inside that check.
     */
    @SuppressLint("SetTextI18n")
    private void addCmoControls() {
        LinearLayout cmoControls = new LinearLayout(this);
        cmoControls.setId(R.id.cmo_controls);
        cmoControls.setOrientation(LinearLayout.VERTICAL);
        Button showButton = new Button(this);
        Button loadButton = new Button(this);
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        LinearLayout.LayoutParams buttonLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DpHelper.asIntPixels(100, this));

        showButton.setBackgroundColor(Color.GREEN);
        showButton.setText("Show interstitial");
        mAdLogView = new TextView(this);
        mAdLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mAdLogView.setBackgroundColor(Color.WHITE);
        mAdLogView.setTextColor(Color.BLACK);
        mAdLogView.setTextSize(12);
        mAdLogView.setVerticalScrollBarEnabled(true);
        mAdLogView.setGravity(Gravity.BOTTOM);
        mAdLogView.setPadding(12, 0, 12, 0);
        // Starts the log with the last report from an existing interstitial, so events from before
        // the panel was added are still visible.
        mAdLogView.setText(mInterstitialWrapper == null ? "" : mInterstitialWrapper.getLastReport());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Each change to the log text fades the view out over 500 ms and, once that ends, back
            // in over 500 ms, to flag new entries.
            mAdLogView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mAdLogView.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(@NonNull Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    mAdLogView.animate().alpha(1).setDuration(500).start();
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
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The show button goes through showPopUp, so it follows the same random frequency
            // check as a real round end rather than forcing the interstitial.
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInterstitialWrapper != null) {
                        showPopUp();
                    } else {
                        Toast.makeText(GameActivity.this, "There's no interstitial loaded", Toast.LENGTH_LONG).show();
                    }
                }
            });
            loadButton.setBackgroundColor(Color.BLUE);
            loadButton.setText("Load interstitial");
            loadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadInterstitial();
                }
            });
            cmoControls.addView(loadButton, buttonLayoutParams);
            cmoControls.addView(showButton, buttonLayoutParams);
            cmoControls.addView(mAdLogView, textViewLayoutParams);
            // The panel's 650 height is in raw pixels, unlike the buttons, which are sized in dp
            // through DpHelper.
            parent.addView(
                    cmoControls,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            650
                    ));
        }
    }

    /**
     * A new wrapper is built only when none exists, except in the debug build, where each call
     * replaces it so it can be reloaded on demand. The listener keeps nShownInterstitals up to
     * date and writes load and failure events to the debug log when that view exists.
     */
    private void loadInterstitial() {
        if (mInterstitialWrapper == null || QkHelper.isCmo()) {
            String interstitialAdUnitId = getString(QkHelper.isCmo() ?
                    R.string.mopub_fullscreen_id_android_cmo :
                    R.string.mopub_fullscreen_id_android

            );
            mInterstitialWrapper = new MoPubInterstitialWrapper(this, interstitialAdUnitId);
            mInterstitialWrapper.setInterstitialAdListener(new InterstitialWrapperAdListener() {
                @Override
                protected void onInterstitialDismissed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
                    // Dismissal restores the regular screen mode that showAnswerQuestionView may
                    // have switched to full screen.
                    handleKindle();
                    // While fewer than six interstitials have been shown, the wrapper is destroyed
                    // and cleared, so the next loadInterstitial builds a fresh one. From the sixth
                    // on, the spent wrapper is kept, and loadInterstitial makes no new one outside
                    // the debug build.
                    if (nShownInterstitals < 6) {
                        mInterstitialWrapper.destroy();
                        mInterstitialWrapper = null;
                    }
                }

                @Override
                protected void onInterstitialLoaded(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
                    if (mAdLogView != null) {
                        mAdLogView.append("\n\n" + new SimpleDateFormat("hh:mm:ss", Locale.ENGLISH)
                                .format(new Date()) + " SUCCESSFUL INTERSTITIAL LOAD:\n"
                                + interstitialWrapper.getLastReport());

                    }
                }

                @Override
                protected void onInterstitialShown(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
                    Log.i("INTERSTITIAL SHOWN", interstitialWrapper.getDelegate().getClass().getCanonicalName());
                    nShownInterstitals++;
                }

                @Override
                protected void onInterstitialFailed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {
                    super.onInterstitialFailed(interstitialWrapper, errorCode);
                    Log.e("INTERSTITIAL FAILED", String.valueOf(errorCode.getCode()));
                    if (mAdLogView != null) {
                        mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                                .format(new Date()) + " INTERSTITIAL FAILED TO LOAD: " + errorCode.getCode().name());
                    }

                }
            });
            // The current screen size is passed to the ad network as local extras before loading.
            Map<String, Object> extras = new HashMap<>();
            extras.put("screenWidth", screenWidth);
            extras.put("screenHeight", screenHeight);
            mInterstitialWrapper.setLocalExtras(extras);
            mInterstitialWrapper.load();
        }
    }




    /**
     * Counts interstitials shown over this activity's lifetime; onInterstitialShown increments it
     * and the dismiss handler compares it against six.
     */
    int nShownInterstitals;

    /**
     * Walks the view tree depth first, detaching each background drawable's callback so the
     * drawable no longer points back at its view. It then empties each ViewGroup. AdapterView is
     * skipped because its removeAllViews throws UnsupportedOperationException. Called on the root
     * before every screen change, this leaves the root empty for the next view.
     */
    private void unbindDrawables(View view) {
        if (view != null
                && view.getBackground() != null) {

            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            if ( !(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Passes the opponent, user and game ids to the chat screen; the game must already be loaded.
     */
    private void openChatActivity() {
        Intent chatIntent = new Intent(GameActivity.this,
                ChatActivity.class);
        chatIntent.putExtra(KEY_OPPONENT_ID, game.getOpponent().getId());
        chatIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
        chatIntent.putExtra(KEY_GAME_ID, game.getId());
        startActivity(chatIntent);
    }

    private ChatButton chatBtn;

    /**
     * The action bar reads the game's opponent and mode, so when no game is loaded yet the setup
     * is queued on onGameLoaded and runs from gameLoaded; otherwise it runs at once.
     */
    @Override
    public void initActionBar() {
        Runnable r = new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        chatBtn = new ChatButton(
                                GameActivity.this);
                        updateChatBtnState();

                        chatBtn.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                // Messages are fetched from the server before the chat opens. Only
                                // on success are the opponent's messages marked read locally, the
                                // unread flag cleared and saved, and the chat started.
                                QkApiWrapper.getInstance(GameActivity.this)
                                        .getMessages()
                                        .enqueue(new QkErrorAgnosticCallback(GameActivity.this) {
                                            @Override
                                            protected void onApiSuccess(JSONObject responseBody) {
                                                dbHandler.updateUnreadMessages(user.getId(), game.getOpponent().getId());
                                                game.setHaveUnreadMessages(false);
                                                saveCurrentGame();
                                                openChatActivity();

                                            }
                                        });
                            }
                        });

                        // The chat button is still added to the bar for non-human opponents, but
                        // hidden.
                        if (game.getOpponent().isNotHuman()) {
                            chatBtn.setVisibility(View.GONE);
                        }

                        ImageView storeBtn = new ImageView(GameActivity.this);
                        storeBtn.setImageResource(R.drawable.actionbar_shop_selector);
                        storeBtn.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                if (statusView != null) {
                                    statusView.openCoinsStore();
                                }
                            }
                        });

                        List<ImageView> buttons = new ArrayList<>();

                        // The enterprise product gets no refresh button, and the store button
                        // appears only in lifeline games for products where isFulmium is false.
                        // The chat button is always last. For example, a lifeline game in a
                        // regular product shows refresh, store and chat, in that order.
                        if (ProductHelper.getProduct(GameActivity.this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
                            String refreshString = getResources().getString(
                                    R.string.refresh_desc);
                            ImageView refreshBtn = new ImageView(GameActivity.this);
                            refreshBtn.setImageResource(R.drawable.actionbar_refresh_selector);
                            refreshBtn.setContentDescription(refreshString);
                            refreshBtn.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    onManualReload();
                                }
                            });
                            buttons.add(refreshBtn);
                        }
                        if (game.getMode() == QkGame.GAME_MODE_LIFELINES
                                && !ProductHelper.isFulmium(GameActivity.this)) {
                            buttons.add(storeBtn);
                        }
                        buttons.add(chatBtn);

                        generateActionBar(buttons);

                        // Prefetch the card back of the first question
                        if (GameActivity.this.game instanceof QkMonthlyQuiz) {
                            QkMonthlyQuiz monthlyQuiz = (QkMonthlyQuiz) GameActivity.this.game;
                            QkMonthlyQuizQuestion question = (QkMonthlyQuizQuestion) monthlyQuiz.getQuestions(GameActivity.this).get(0);
                            question.getCategory().setQuestionCardBack(GameActivity.this, new ImageView(GameActivity.this));
                        }

                    }
                });
            }
        };
        if (game == null) {
            onGameLoaded.add(r);
        } else {
            r.run();
        }

    }

    /**
     * Closes the activity for a test question game; otherwise it shows the status screen and runs
     * every queued runnable. Copying and clearing the queue before running it means each queued
     * task runs once, even when gameLoaded is called again after a reload.
     */
    private void gameLoaded() {
        if (isTestQuestionGame()) {
            supportFinishAfterTransition();
        } else {
            if (game.getMode() == QkGame.GAME_MODE_LIFELINES) {
                SoundHandler.getInstance(GameActivity.this).initLifelineSounds();
            }

            // Any pending push refresh is dropped, because the game was just loaded fresh.
            shouldRefresh = false;
            showGameStatusView(false);

            List<Runnable> pending = new ArrayList<Runnable>(onGameLoaded);
            onGameLoaded.clear();
            for (Runnable r : pending) {
                r.run();
            }
        }
    }

    private boolean isTestQuestionGame() {
        return false;
    }

    /**
     * A local game that already has questions is shown without a network call. Otherwise a server
     * load of type "_f" is made, and gameLoaded runs when it completes.
     */
    private void loadGameOnStart(long gameId) {
        loadLocalGame();
        if (game != null && game.isHaveQuestions() && !isTestQuestionGame()) {
            gameLoaded();
        } else {
            loadGame(gameId, "_f");
        }
    }

    /**
     * Fetches the game from the server and replaces the field, using the quiz endpoint for monthly
     * quizzes and the game endpoint otherwise; reloadType is passed through to the API.
     * popOnFailure is computed before the request. Without a usable local game, a failure closes
     * the activity; with one, the user keeps playing the local copy.
     */
    private void loadGame(long gameId, String reloadType) {
        boolean popOnFailure = game == null || !game.isHaveQuestions();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        if (gameType != null && QkMonthlyQuiz.class.isAssignableFrom(gameType)) {
            // We're opening a monthly quiz, request specifically for that.
            QkApiWrapper.getInstance(this).getQuiz(String.valueOf(gameId)).enqueue(new QkGsonCallback<QkMontlyQuizWrapper>(this, QkMontlyQuizWrapper.class) {
                @Override
                protected void onApiSuccess(QkMontlyQuizWrapper deserializedObject) {
                    QkMonthlyQuiz quiz = deserializedObject.getQuiz();
                    // When the local quiz holds more answers than the server copy, for example 5
                    // local against 3 on the server, the local answers replace the server's before
                    // saving, so answers not yet synced are kept.
                    if (game != null && ((QkMonthlyQuiz) game).getMonthlyQuizAnswers().size() > quiz.getMonthlyQuizAnswers().size()) {
                        quiz.getAnswers().setAnswers(((QkMonthlyQuiz) game).getMonthlyQuizAnswers());
                    }
                    quiz.setOpponentName(getString(R.string.monthly_quiz_country));
                    quiz.save(GameActivity.this, true);
                    game = quiz;
                    gameLoaded();
                }

                @Override
                protected void onApiError(JSONObject responseBody) {
                    super.onApiError(responseBody);

                }
            });
        } else {
            final boolean finishOnFailure = popOnFailure;
            QkApiWrapper.getInstance(this).loadGame(gameId, reloadType).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    final JSONObject gameObj = responseBody.optJSONObject("game");
                    game = QkGaeJsonHelper.gameFromJson(GameActivity.this, gameObj, dbHandler, user);
                    gameLoaded();
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failure that arrives after the activity started finishing shows no dialog.
                    if (isFinishing()) {
                        return;
                    }
                    final CustomDialog connectionErrorDialog = new CustomDialog.Builder(GameActivity.this)
                            .withTitle(getString(R.string.error_oops_title))
                            .withText(getString(R.string.error_oops_mess))
                            .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.ok),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(@NonNull View v) {
                                            // The OK button either closes the activity, when there
                                            // was no usable local game, or falls back to
                                            // gameLoaded with the local game still in the field.
                                            if (finishOnFailure) {
                                                GameActivity.this.finish();
                                            } else {
                                                gameLoaded();
                                            }
                                        }
                                    }, true, false)
                            .build();
                    // The dialog is built in the callback but shown through runOnUiThread, so it
                    // is displayed on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectionErrorDialog.show();
                        }
                    });
                }

                // The pull-to-refresh spinner is stopped on completion for the game endpoint; the
                // monthly quiz branch does not stop it here.
                @Override
                public void onFinish() {
                    super.onFinish();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Releases each child screen and clears its field. Callers that create a new screen must
     * therefore assign the field after setAsCurrentView, or it would be cleared straight away.
     */
    private void clearUpViews() {
        if (ansView != null) {
            ansView.clearView();
            ansView = null;
        }
        if (statusView != null) {
            statusView.clearView();
            statusView = null;
        }

        if (chooseCategoryView != null) {
            chooseCategoryView.cleanView();
            chooseCategoryView = null;
        }

    }

    /**
     * Empties the root through unbindDrawables, releases the old screens and then adds the new
     * view filling the root. Only one screen is ever attached at a time.
     */
    private void setAsCurrentView(ViewGroup view, int id) {
        unbindDrawables(currentViewGroup);
        clearUpViews();
        currentViewId = id;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        currentViewGroup.addView(view, lp);
    }

    /**
     * Called whenever the chooser or question screen appears, so an interstitial can already be
     * loading by the time a round ends.
     */
    public void handleInterstitial() {
        if (QkSettingsHelper.shouldShowAds(this, user)) {
            loadInterstitial();
        }
    }

    /**
     * Hides the action bar, starts an interstitial load and builds the category chooser. The
     * enterprise product gets the linear chooser with an entry animation; every other product gets
     * the circular one.
     */
    public void showChooseCategoryView() {
        doHideActionbar();
        handleInterstitial();
        final View newCCV;
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            newCCV = new CircularChooseCategoryView(this,
                    screenWidth, screenHeight, this, game.getCurrentRound(), game.getOpponent());
        } else {
            newCCV = new LinearChooseCategoryView(this,
                    screenWidth, screenHeight, game.getOpponent().getName(), game.getCurrentRound());
            ((LinearChooseCategoryView) newCCV).animateViewsIn();
        }
        newCCV.setId(chooseViewId);
        setAsCurrentView((ViewGroup) newCCV, chooseViewId);

        // Assigned after setAsCurrentView, whose clearUpViews call would otherwise clear it.
        chooseCategoryView = (CleanableView) newCCV;

    }

    public void handleKindle() {
        if (isKindleFire()) {
            setRegularScreen();
        }
    }

    /**
     * The full-screen switch here is reversed by handleKindle when an interstitial or popup is
     * dismissed or the round continues.
     */
    public void showAnswerQuestionView() {
        doHideActionbar();
        if (isKindleFire()) {
            setFullScreen();
        }
        handleInterstitial();

        // Must run before the question view is built, because it writes the final image question
        // flag into the game that the view receives.
        setImageQuestionDisabled();

        AnswerQuestionView newAnsView = new AnswerQuestionView(this,
                screenWidth, screenHeight, this, game, user,
                dbHandler, qkSettings, qkIapHelper);
        newAnsView.setId(answerQuestionViewId);
        setAsCurrentView(newAnsView, answerQuestionViewId);

        ansView = newAnsView;

    }

    /**
     * Image questions are disabled when either the game says so or TalkBack is in use, except in
     * the PRODUCT_PIXDUEL product, where TalkBack is ignored. For example, TalkBack on with the
     * game flag off gives true in other products and false there.
     */
    private void setImageQuestionDisabled() {
        boolean gameIsImageQuestionDisabled = game.isImageQuestionDisabled();
        boolean deviceIsImageQuestionDisabled = QkHelper.isUsingTalkBack(this);
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
            deviceIsImageQuestionDisabled = false;
        }

        boolean imageQuestionDisabled = gameIsImageQuestionDisabled || deviceIsImageQuestionDisabled;
        game.isImageQuestionDisabled(imageQuestionDisabled);
    }

    /**
     * The chat button exists only after initActionBar has run, so calls from onResume before then
     * do nothing.
     */
    private void updateChatBtnState() {
        if (chatBtn != null) {
            chatBtn.setHaveNewMessages(game.isHaveUnreadMessages());
        }
    }

    /**
     * Permission results go to the ad library's callback and then to the play button of the status
     * screen, when that screen is showing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WidespacePermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (statusView != null) {
            statusView.getPlayGameButton().onPermissionsAccepted();
        }
    }

    /**
     * Rebuilds the status screen inside a ScrollView and a new SwipeRefreshLayout. The previous
     * swipe layout's listener is removed and its spinner stopped first, so the old instance cannot
     * start a reload once it is detached.
     */
    public void showGameStatusView(boolean animateIn) {
        doShowActionbar();
        final GameStatusView statusView = new GameStatusView(this,
                screenWidth, screenHeight, this, animateIn, game, user,
                dbHandler, qkSettings, qkIapHelper);
        statusView.setId(gameStatusViewId);
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setFillViewport(true);
        scrollView.addView(statusView);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
        }
        SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(getContext());
        swipeRefreshLayout.addView(scrollView);
        setAsCurrentView(swipeRefreshLayout, gameStatusViewId);
        updateChatBtnState();

        // Both fields are set only after setAsCurrentView, since clearUpViews inside it clears
        // statusView.
        this.statusView = statusView;
        this.swipeRefreshLayout = swipeRefreshLayout;

        // Waits for the first layout pass that happens with a game and an activity. It then
        // removes itself and, 100 ms later, opens the brag screen if one was requested, so the
        // screenshot taken by brag shows a laid-out status screen.
        statusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (game == null || getContext() == null) {
                            return;
                        }
                        statusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        statusView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (game != null && getContext() != null && wantsToBrag) {
                                    wantsToBrag = false;
                                    brag(mBragMode);
                                }
                            }
                        }, 100);
                    }
                }
        );

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onManualReload();
            }
        });
    }

    public Activity getContext() {
        return this;
    }

    private void saveCurrentGame() {
        game.saveGame(this, user);
    }

    /**
     * Saves and sends the finished round, then shows the status screen. Monthly quizzes post their
     * answers through the quiz endpoint; there the status screen and the finished-game dialog are
     * shown in onFinish, with the local quiz still in place if the post failed. QkGame rounds are
     * first saved locally, so the answers persist whether or not the upload succeeds.
     */
    public void updateGame(final boolean animateIn) {
        if (!(game instanceof QkGame)) {
            QkApiWrapper.getInstance(this).postQuizAnswers(game.getStringId(), ((QkMonthlyQuiz) game).getAnswers())
                    .enqueue(new QkGsonCallback<QkMontlyQuizWrapper>(this, QkMontlyQuizWrapper.class) {

                        @Override
                        protected void onApiSuccess(QkMontlyQuizWrapper deserializedObject) {
                            QkMonthlyQuiz quiz = deserializedObject.getQuiz();
                            quiz.setOpponentName(getString(R.string.monthly_quiz_country));
                            quiz.save(GameActivity.this, true);
                            game = quiz;
                        }

                        @Override
                        protected void onFinish() {
                            super.onFinish();
                            showGameStatusView(animateIn);
                            if (game.shouldShowGameFinishedDialog()) {
                                new GameFinishedDialog(getContext(),
                                        game, dbHandler, user,
                                        game.getGameResult() == GameResult.WIN ? GameActivity.this : null).show();
                            }

                        }

                    });


        } else {
            saveCurrentGame();

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }

            QkApiWrapper.getInstance(this).uploadRound((QkGame) game, user)
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

                                @Override
                                protected void onApiSuccess(JSONObject responseBody) {
                                    // Coins from the response are saved before the game is
                                    // rebuilt, and the user's unsynced coin count is then read
                                    // back from the database.
                                    QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, dbHandler);
                                    QkGame game = QkGaeJsonHelper.gameFromUpdateGameRequest(GameActivity.this, responseBody, dbHandler, user);
                                    final long unSyncedCoins = dbHandler.getUserCoinsUnsynced(user.getId());
                                    user.setUnsyncedCoins(unSyncedCoins);
                                    GameActivity.this.game = game;

                                }

                                @Override
                                protected void onFinish() {
                                    super.onFinish();
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }

                                    // A refresh broadcast received during the round is handled
                                    // here instead of simply redrawing the status screen.
                                    if (shouldRefresh) {
                                        onPushRefresh(animateIn);
                                    } else {
                                        showGameStatusView(animateIn);
                                    }
                                }
                            }

                    );
        }
    }

    /**
     * Draws r from [0, 1) and shows a ready interstitial when r is below frequency; for example,
     * with frequency 0.3 about three rounds in ten show one. The premium popup follows unless an
     * interstitial was shown that is not a takeover; with no interstitial shown, the popup always
     * appears.
     */
    private void showPopup(double frequency) {
        Random random = new Random();
        double randomDouble = random.nextDouble();
        boolean showPopup = true;
        if (randomDouble < frequency && mInterstitialWrapper != null
                && mInterstitialWrapper.isReady()) {
            showPopup = mInterstitialWrapper.isTakeover();
            mInterstitialWrapper.show();
        }

        if (showPopup) {
            initiatePopupWindow();
        }
    }

    /**
     * Lifeline games use lifelineAdFrequency; every other mode uses splashFrequency.
     */
    private void showPopUp() {
        if (game.getMode() == QkGame.GAME_MODE_LIFELINES) {
            showPopup(lifelineAdFrequency);
        } else {
            showPopup(splashFrequency);
        }
    }

    /**
     * Called by a child screen when its exit animation ends. Posting to the handler defers the
     * screen swap to a later main-thread message instead of replacing the view inside the caller's
     * callback.
     */
    @Override
    public void viewAnimatedOffScreen(View v) {
        final int viewId = v.getId();

        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (viewId) {
                    case chooseViewId:
                        showAnswerQuestionView();
                        break;
                    case gameStatusViewId:
                        // The debug panel is removed while a round is played and added back in
                        // continueGameAfterInterstitial.
                        if (QkHelper.isCmo()) {
                            ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
                            View controlsToRemove = findViewById(R.id.cmo_controls);
                            parent.removeView(controlsToRemove);
                        }
                        // From the status screen, the game's state decides whether the player
                        // picks a category first or goes straight to the questions.
                        if (game.shouldChooseCategoryState()) {
                            showChooseCategoryView();
                        } else {
                            showAnswerQuestionView();
                        }
                        break;
                    case answerQuestionViewId:
                        // After the question screen leaves, the ad or premium popup is shown only
                        // when ads apply; the game then continues at once, with the popup covering
                        // the new screen.
                        if (QkSettingsHelper.shouldShowAds(GameActivity.this, user)) {
                            showPopUp();
                        }
                        continueGameAfterInterstitial();
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Restores regular screen mode, then uploads through updateGame when readyForUpdate is false;
     * otherwise it saves locally and shows the status screen with its entry animation.
     */
    private void continueGameAfterInterstitial() {
        handleKindle();
        if (!game.readyForUpdate()) {
            updateGame(true);
        } else {
            saveCurrentGame();
            showGameStatusView(true);
        }
        if (QkHelper.isCmo()) {
            addCmoControls();
        }
    }

    /**
     * Resets the popup's banner slot to 50 dp and closes the premium popup if it is showing.
     */
    public void onTakeoverDismissed() {
        if (mBannerWrapper != null) {
            mBannerWrapper.getLayoutParams().height = DpHelper.asIntPixels(50, GameActivity.this);
        }
        if (pw != null && pw.isShowing()) {
            pw.dismiss();
            pw = null;
        }
    }

    /**
     * Builds and shows the full-screen premium popup, with the ad banner moved into it, a disabled
     * "no thanks" button with a countdown, and a buy button. Any exception during setup is caught
     * and printed, so a failing popup does not stop the game flow.
     */
    private void initiatePopupWindow() {
        try {
            // We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.popup_window,
                    (ViewGroup) findViewById(R.id.popup_view));
            // The inflated root takes the content id, so code that looks up android.R.id.content
            // while the popup is showing can find it.
            layout.setBackgroundColor(getBackgroundColorInt(this));
            layout.getRootView().setId(android.R.id.content);

            // With a takeover interstitial ready, the wrapper is told it was shown; otherwise the
            // banner slot is shrunk to 50 dp. The banner view is removed from its previous parent
            // first, since a view can have only one parent.
            if (mMoPubBannerWrapper != null) {
                mBannerWrapper = (RelativeLayout) layout.findViewById(R.id.banner_wrapper);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                if (mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover()) {
                    if (mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover()) {
                        mInterstitialWrapper.onInterstitialShown();
                    }
                } else {
                    mBannerWrapper.getLayoutParams().height = DpHelper.asIntPixels(50, GameActivity.this);
                }
                ViewHelper.removeFromParent(mMoPubBannerWrapper.getView());
                mBannerWrapper.addView(mMoPubBannerWrapper.getView(), params);
            }
            // Creating the PopupWindow
            pw = new PopupWindow(layout, screenWidth, screenHeight, true);
            pw.setAnimationStyle(R.style.AnimationPopup);
            pw.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    handleKindle();
                }
            });

            RelativeLayout wrapper = (RelativeLayout) layout
                    .findViewById(R.id.popup_button_wrapper);
            // Button row margins are 2.5 percent of the screen; a 1080 by 1920 screen gives 27 px
            // at the sides and 48 px at the bottom.
            int bottomMargin = (int) (screenHeight * 0.025f);
            int sideMargin = (int) (screenWidth * 0.025f);
            RelativeLayout.LayoutParams lp = (LayoutParams) wrapper
                    .getLayoutParams();
            lp.setMargins(sideMargin, 0, sideMargin, bottomMargin);
            wrapper.setLayoutParams(lp);

            String no = getString(R.string.general_no_thanks);
            // The no button is 20 percent of the screen width, 216 px on a 1080 px screen. It
            // starts disabled, showing the first countdown value, until the background countdown
            // enables it.
            int noButtonWidth = (int) (screenWidth * 0.2f);
            final ImageShrinkTitleButton2 noButton = new ImageShrinkTitleButton2(
                    getContext(), no, null, noButtonWidth,
                    R.drawable.premium_button_no_selector,
                    R.drawable.premium_button_no_up, false);
            noButton.addRedStyle();
            noButton.setOnClickListener(cancel_button_click_listener);
            noButton.setTitleText("5");
            noButton.setEnabled(false);

            LayoutParams noBtnLayout = new LayoutParams(noButtonWidth,
                    LayoutParams.WRAP_CONTENT);
            noBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            noBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // One percent of the width, about 10 px on a 1080 px screen, keeps the no button off
            // the left edge.
            int leftMargin = (int) (0.01f * screenWidth);
            noBtnLayout.setMargins(leftMargin, 0, 0, 0);
            wrapper.addView(noButton, noBtnLayout);

            String upgradeTitle = getString(R.string.upgrade_premium_desc);
            String upgradePrice = String.format("(%s)", qkSettings.getPrice(this));

            // The buy button takes 45 percent of the width, 486 px on a 1080 px screen, centered
            // at the bottom, with the price shown in parentheses.
            int buyButtonWidth = (int) (screenWidth * 0.45f);
            ImageShrinkTitleButton2 buyButton = new ImageShrinkTitleButton2(
                    getContext(), upgradeTitle, upgradePrice,
                    buyButtonWidth, R.drawable.premium_upgrade_button_selector,
                    R.drawable.premium_upgrade_button_up, true);
            buyButton.addGreenStyle();
            buyButton.setOnClickListener(buy_premium_click_listener);

            LayoutParams premiumBtnLayout = new LayoutParams(buyButtonWidth,
                    LayoutParams.WRAP_CONTENT);
            premiumBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            premiumBtnLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            wrapper.addView(buyButton, premiumBtnLayout);

            ImageView qlLogo = (ImageView) layout
                    .findViewById(R.id.premium_big_logo);
            // The logo height comes from its drawable's aspect ratio. On a 1080 px screen the
            // width is 648 px, and a ratio of 2 gives a height of 324 px and a bottom margin of 32
            // px.
            float qlWidth = screenWidth * 0.6f;
            float ratio = FeoGraphicsHelper.getAspectRatio(getContext(),
                    R.drawable.premium_toplogo);
            float qlHeight = qlWidth * (1 / ratio);

            qlLogo.setScaleType(ScaleType.FIT_XY);
            RelativeLayout.LayoutParams qlLp = (LayoutParams) qlLogo
                    .getLayoutParams();
            qlLp.width = (int) qlWidth;
            qlLp.height = (int) qlHeight;
            qlLp.setMargins(0, 0, 0, (int) (0.1f * qlHeight));
            qlLogo.setLayoutParams(qlLp);

            ImageView description = (ImageView) layout
                    .findViewById(R.id.premium_description);
            // The description image is 80 percent of the width, 864 px on a 1080 px screen, with
            // its height derived from the image's aspect ratio.
            float descriptionWidth = screenWidth * 0.8f;
            float descRatio = FeoGraphicsHelper.getAspectRatio(getContext(),
                    R.drawable.premium_texts);
            float descriptionHeight = descriptionWidth / descRatio;

            description.setScaleType(ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams descriptionLp = (LayoutParams) description
                    .getLayoutParams();
            descriptionLp.width = (int) descriptionWidth;
            descriptionLp.height = (int) descriptionHeight;
            description.setLayoutParams(descriptionLp);

            // Calculate ratios
            float feoWidth = 0.2f * screenWidth;
            float logoRatio = FeoGraphicsHelper.getAspectRatio(getContext(),
                    R.drawable.gametable_feo_logo_bottom);
            float feoHeight = feoWidth * (1 / logoRatio);
            ImageView feoLogo = (ImageView) layout
                    .findViewById(R.id.premium_feo_logo);
            feoLogo.setScaleType(ScaleType.FIT_XY);
            LayoutParams feoLp = (LayoutParams) feoLogo.getLayoutParams();
            feoLp.width = (int) feoWidth;
            feoLp.height = (int) feoHeight;
            feoLogo.setLayoutParams(feoLp);

            pw.showAtLocation(layout, Gravity.BOTTOM, 0, 0);


            // A background thread ticks five times, each after sleeping feoSeconds. The first four
            // ticks show 4, 3, 2 and 1, and the fifth enables the no button and sets its real
            // title. With feoSeconds at 1000, the button unlocks after about five seconds. UI
            // changes are posted to the handler because views may only be touched on the main
            // thread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (int i = 4; i >= 0; i--) {
                        try {
                            Thread.sleep(feoSeconds);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final int counter = i;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (counter == 0) {
                                    noButton.setEnabled(true);
                                    noButton.setTitleText(getString(R.string.general_no_thanks));
                                } else {
                                    noButton.setTitleText("" + counter);
                                }
                            }
                        });

                    }
                }
            };
            new Thread(runnable).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private OnClickListener buy_premium_click_listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new PremiumPlayIntent(getContext());
            getContext().startActivity(intent);
        }
    };

    /**
     * Closes the popup, then destroys the banner and builds a new one through initBanner, because
     * the old banner view was moved into the popup. Exceptions from that rebuild are caught, so
     * dismissal still completes.
     */
    private OnClickListener cancel_button_click_listener = new OnClickListener() {

        public void onClick(View v) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (pw != null && pw.isShowing()) {
                        pw.dismiss();
                    }
                    pw = null;

                    try {
                        if (mMoPubBannerWrapper != null) {
                            mMoPubBannerWrapper.destroy();
                        }
                        initBanner();
                    } catch (Exception e) {
                    }
                }
            });
        }
    };

    /**
     * The game is told first, then the question and status screens get a chance to consume the
     * press. Only if neither does are the screens released and the activity closed.
     */
    @Override
    public void onBackPressed() {
        if (game != null) {
            game.onBackPressed(ansView);
        }
        if ((ansView == null || !ansView.onBackPressed())
                && (statusView == null || !statusView.onBackPressed())) {
            clearUpViews();
            super.onBackPressed();
        }

    }

    @Override
    public void reloadView() {
        updateGame(false);
    }

    /**
     * Reloads the game from local storage using the intent's ids. A game type that is not a QkGame
     * and is a QkMonthlyQuiz comes from QkMonthlyQuiz.getSingle; every other case, including a
     * missing type, uses the database with questions.
     */
    private void loadLocalGame() {
        gameId = getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
        userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);

        gameType = (Class<?>) getIntent().getSerializableExtra("game_type");

        if (gameType != null && !QkGame.class.isAssignableFrom(gameType)) {
            if (gameType != null && QkMonthlyQuiz.class.isAssignableFrom(gameType)) {
                game = QkMonthlyQuiz.getSingle(this, gameId);
            } else {
                game = dbHandler.getGameWithQuestions(gameId, userId);
            }
        } else
            game = dbHandler.getGameWithQuestions(gameId, userId);
    }

    /**
     * Redraws the status screen from local data only, without a network call.
     */
    public void reloadViewLocal() {
        loadLocalGame();
        showGameStatusView(false);
    }

    /**
     * Fetches all active games of type reloadType, saves them and reloads this game and the
     * settings from the database. The shared refresh helper blocks overlapping requests: while it
     * reports a refresh in progress this call does nothing, and it is marked busy before the
     * request is sent.
     */
    private void updateActiveGames(final boolean shouldAnimateIn, String reloadType) {
        final QkRefreshGametableHelper handler = QkRefreshGametableHelper.getHandler();

        if (!handler.isRefreshing()) {
            handler.setRefreshing();
            QkApiWrapper.getInstance(this).getActiveGames(reloadType)
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(GameActivity.this) {
                        private boolean mShouldShowFacebookPopup = false;

                        @Override
                        protected void onApiSuccess(JSONObject responseBody) {
                            QkGameIdTuple gt = QkGaeJsonHelper
                                    .saveUserRequestActiveGames(GameActivity.this, responseBody, dbHandler);
                            // The stored user is replaced only when the database has a user for
                            // the returned id.
                            User user = dbHandler.getUser(gt.getUid());
                            if (user != null) {
                                GameActivity.this.user = user;
                            }

                            QkGcmListenerService.clearNotifications(getContext());
                            loadLocalGame();
                            reloadSettings();
                            shouldRefresh = false;
                            QkSettingsHelper.handleSuccessfullGamesReload(GameActivity.this);
                        }

                        @Override
                        protected void onApiError(JSONObject obj) {
                            super.onApiError(obj);
                            QkSettingsHelper.handleFailedGamesReload(mContext);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            super.onFailure(error);
                            QkSettingsHelper.handleFailedGamesReload(mContext);
                        }

                        // Runs after success and after failure alike. It closes any progress
                        // dialog, falls back to the local game if none is loaded, and always
                        // redraws the status screen.
                        protected void onFinish() {
                            super.onFinish();
                            QkApiWrapper.getInstance(GameActivity.this).cancelProgressDialog();

                                // Three cases:
                                // 1) Refresh error
                                // 2) Refresh success, Active games db success
                                // 3) Refresh success, Active games db fail -> only the local DB versions
                                if (game == null) {
                                    loadLocalGame();
                                }

                            showGameStatusView(shouldAnimateIn);

                            if (mShouldShowFacebookPopup && !TutorialBubbleView.isShowing()) {
                                // Show a facebook friends popup (if needed) unless the tutorial bubble is showing
                                showFacebookFriendsOnLoginPopup();
                            }
                        }
                    });
        }
    }

    private void showFacebookFriendsOnLoginPopup() {
        mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this, user.getId());
        mFacebookPopupDelegator.showIfShould(this);
    }

    /**
     * Refreshes only the games in the stored refresh list, provided no other refresh is running.
     * With no list nothing is requested, but notifications are still cleared. On success the games
     * and coins are saved, the status screen is redrawn and the list is cleared.
     */
    private void refreshGamesInList(final boolean animate) {
        final QkRefreshGametableHelper handler = QkRefreshGametableHelper.getHandler();

        if (!handler.isRefreshing()) {
            Context c = getContext();

            JSONArray ids = QkSettingsHelper.getGameRefreshList(c);

            if (ids != null) {
                handler.setRefreshing();
                QkApiWrapper.getInstance(this).getGames(ids)
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(GameActivity.this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                QkGaeJsonHelper.saveGames(GameActivity.this, responseBody.optJSONArray("games"), user, dbHandler);
                                QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, dbHandler);
                                loadLocalGame();
                                showGameStatusView(animate);
                                shouldRefresh = false;
                                QkSettingsHelper.clearGameRefreshID(getContext());
                            }

                            @Override
                            protected void onApiError(JSONObject obj) {
                                super.onApiError(obj);
                                QkSettingsHelper.handleFailedGamesReload(mContext);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                super.onFailure(error);
                                QkSettingsHelper.handleFailedGamesReload(mContext);
                            }
                        });
            }

            QkGcmListenerService.clearNotifications(c);
        }
    }

    /**
     * Throttles manual reloads. The first reload always runs, and later ones run only after more
     * than refreshLimit ms; with a 10000 ms limit, a pull 4000 ms after the last reload only stops
     * the spinner and shows a progress dialog. A game in sync state is re-uploaded through
     * reloadView; otherwise it is fetched again with type "_m".
     */
    private void onManualReload() {

        long timeSinceLastRefresh = 0;

        if (lastRefreshTime != 0) {
            timeSinceLastRefresh = (System.currentTimeMillis() - lastRefreshTime);
        }

        if (timeSinceLastRefresh == 0 || timeSinceLastRefresh > refreshLimit) {
            lastRefreshTime = System.currentTimeMillis();
            if (game.isInSyncstate()) {
                reloadView();
            } else {
                loadGame(game.getId(), "_m");
            }
        } else {
            if (!isFinishing()) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                FeoGraphicsHelper
                        .showProgressDialog(getContext());
            }
        }
    }

    /**
     * A full active games refresh runs when enough time has passed since the last full refresh or
     * the push was not a short one. Otherwise the listed games are refreshed or, with none listed,
     * the status screen is just redrawn and the pending flag cleared.
     */
    private void onPushRefresh(boolean animate) {
        long limit = autoRefreshLimit;
        boolean shouldMakeFullRefresh = QkRefreshGametableHelper
                .moreTimeSinceLastFullRefresh(this, limit);
        boolean hasGamesToRefresh = QkSettingsHelper.hasGamesToRefresh(this);

        if (shouldMakeFullRefresh || !isShortPush) {
            updateActiveGames(animate, "_pt");
        } else {
            if (hasGamesToRefresh) {
                refreshGamesInList(animate);
            } else {
                showGameStatusView(animate);
                shouldRefresh = false;
            }
        }
    }

    /**
     * Maps the two refresh actions to a full or short push. The refresh runs at once when the
     * status screen is showing; otherwise it is deferred through shouldRefresh.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean localShouldRefresh = false;

            if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMETABLE")) {
                localShouldRefresh = true;
                isShortPush = false;
            } else if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMES")) {
                localShouldRefresh = true;
                isShortPush = true;
            }


            if (localShouldRefresh) {
                if (currentViewId == gameStatusViewId) {
                    onPushRefresh(false);
                } else {
                    shouldRefresh = true;
                }
            }
        }
    }

    // ******************* IAB STUFF

    @Override
    public void queryDone() {
        // Billing callbacks are forwarded to whichever of the status and question screens
        // currently exist; either or both may be null.
        if (statusView != null) {
            statusView.queryDone();
        }
        if (ansView != null) {
            ansView.queryDone();
        }
    }

    @Override
    public void syncedPurchase() {
        if (statusView != null) {
            statusView.syncedPurchase();
        }
        if (ansView != null) {
            ansView.syncedPurchase();
        }
    }

    @Override
    public void syncError() {
        if (statusView != null) {
            statusView.syncError();
        }
        if (ansView != null) {
            ansView.syncError();
        }
    }

    @Override
    public void syncFailure() {
        if (statusView != null) {
            statusView.syncFailure();
        }
        if (ansView != null) {
            ansView.syncFailure();
        }
    }

    /**
     * The game is flagged as needing a sync before it is saved, so the stored copy records that
     * its answers are not yet on the server.
     */
    @Override
    public void saveanswers() {
        game.setNeedsSyncing(true);
        saveCurrentGame();
    }

    /**
     * Captures the window from the current root's y position down to its height, saves it as an
     * image and opens the brag screen with its path. Mode 0 also passes the user id and the
     * opponent's name. The enterprise product does nothing, and a NullPointerException while
     * capturing is logged instead of starting the screen.
     */
    @Override
    public void brag(@BragActivity.BragMode int bragMode) {
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            View root = getWindow().getDecorView();
            // Get the y position of the current view group
            int[] location = new int[2];
            currentViewGroup.getLocationInWindow(location);
            int yOffset = location[1];
            int yHeight = currentViewGroup.getHeight();

            try {
                String path = FeoGraphicsHelper.saveViewAsImage(root, this, yOffset, yHeight);

                Intent bragIntent = new Intent(this, BragActivity.class);
                bragIntent.putExtra("KEY_SCREENSHOT", path);
                bragIntent.putExtra(BragActivity.KEY_BRAG_MODE, bragMode);
                if (bragMode == 0) {
                    bragIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    bragIntent.putExtra("opponent", game.getOpponent().getName());
                }
                startActivity(bragIntent);
            } catch (NullPointerException nex) {
                Log.e(GameActivity.class.getName(), "brag()", nex);
            }
        }
    }

    /**
     * The billing helper gets the result first. The assignment inside the condition leaves handled
     * false when the helper is null, and the friends popup delegator sees the result only when
     * billing did not handle it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (qkIapHelper == null || !(handled = qkIapHelper.handleActivityResult(requestCode, resultCode, data))) {
            // not handled by in-app billing, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (!handled
                && mFacebookPopupDelegator != null) {
            mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
        }
    }
}
