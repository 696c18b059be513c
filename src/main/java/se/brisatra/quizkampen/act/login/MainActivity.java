/*
 * Runs the app's entry login screen. onCreate picks a font size index and starts sound and the
 * image cache. It then either hands off to QkSettingsHelper.startApp or calls tryLogin, which logs
 * in automatically from stored settings when it can. Otherwise it builds an enterprise email-PIN
 * screen or a standard screen with create-account or guest, login, Facebook, VK and help buttons.
 * Login, guest and social flows may first pass through a language selection, and onActivityResult
 * resumes them by request code. Successful logins save the user and go through GameTableLauncher,
 * which starts GameTableActivity and finishes the calling activity.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.act.newgame.VkFriend;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkAbstractApiClient;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.client.QkGaeApiClient;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.vk.QkVkListener;

public class MainActivity extends QkActivity implements QkFacebookListener, QkVkListener, OnTouchListener, TextWatcher {
    /**
     * Request codes let onActivityResult tell which flow a returning activity belongs to.
     * FINISH_ACTIVITY_REQUEST is used for every child screen whose result code 1 should close this
     * activity too.
     */
    public static final int FINISH_ACTIVITY_REQUEST = 0;
    public static final int LANGUAGE_ACTIVITY_REQUEST = 12;
    public static final int FACEBOOK_LANGUAGE_ACTIVITY_REQUEST = 13;
    /**
     * Private, unlike its siblings: only guestLogin starts the language selection with this code.
     */
    private static final int GUEST_LANGUAGE_ACTIVITY_REQUEST = 14;
    public static final int VK_LANGUAGE_ACTIVITY_REQUEST = 15;
    /**
     * Created in onCreate before tryLogin runs; tryLogin and the API callbacks read and save user
     * settings through it.
     */
    private DatabaseHandler dbHandler;
    private VkHelper mVkHelper;
    private AbstractFacebookHelper facebookHelper;
    /**
     * Shared by fetchUserInfoStart, fetchUserInfoFinished and connectionError, which may run off
     * the UI thread; it stays null until the first fetchUserInfoStart.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null until showFacebookFriendsOnLoginPopup runs; while null, onActivityResult skips
     * forwarding results to it.
     */
    private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;
    /**
     * Extra key that LoginSuccessfulBroadcastReceiver reads; prefixing it with the class's
     * canonical name keeps it from clashing with other extras.
     */
    static final String KEY_ACTION_FINISH = MainActivity.class.getCanonicalName() + ".KEY_ACTION_FINISH";
    /**
     * Registered lazily the first time a PIN is successfully requested on the enterprise screen,
     * so repeated requests don't add duplicate receivers.
     */
    private BroadcastReceiver mLoginSuccessfulBroadcastReceiver;

    @Override
    protected void onStop() {
        super.onStop();
        // Each time the activity stops, the window background is replaced with a transparent
        // color; the visible background comes from the wrapper view set up in setBackground.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the font size index is stored before anything reads it.
        initializeFontIndex();
        // Init sound, get its instance...
        SoundHandler.getInstance(this);
        ImageCacheHelper.initCache(this);
        // Window features have to be requested before any content is set, so this call comes ahead
        // of super.onCreate and of any setContentView in initGUI.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Both social helpers are built on every create, because onActivityResult forwards every
        // result to them unconditionally.
        facebookHelper = new FacebookHelper(this);
        mVkHelper = new VkHelper(this, this);
        dbHandler = new DatabaseHandler(this);
        // When checkVersion returns true the activity hands off to startApp and finishes at once,
        // and no login is tried.
        if (QkSettingsHelper.checkVersion(this)) {
            QkSettingsHelper.startApp(this);
            finish();
        } else {
            tryLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Child screens started with FINISH_ACTIVITY_REQUEST return result code 1 to close this
        // activity as well; GameTableLauncher sets that code when isFirstUser is true.
        if (requestCode == FINISH_ACTIVITY_REQUEST) {
            if (resultCode == 1) {
                finish();
            }
        } else if (requestCode == LANGUAGE_ACTIVITY_REQUEST) {
            // The plain login flow goes on to LoginActivity whatever the language screen returned,
            // while the Facebook, guest and VK branches below continue only on RESULT_OK.
            launchLoginActivity();
        } else if (requestCode == FACEBOOK_LANGUAGE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            startFacebookSession();
        } else if (requestCode == GUEST_LANGUAGE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            Intent newAccountIntent = new Intent(MainActivity.this, NewGameTableUserActivity.class);
            MainActivity.this.startActivityForResult(newAccountIntent, FINISH_ACTIVITY_REQUEST);
        } else if (requestCode == VK_LANGUAGE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            startVkSession();
        } else if (mFacebookPopupDelegator != null) {
            mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every result, whichever branch handled it, so the VK and Facebook SDK helpers
        // can finish their own login activities.
        mVkHelper.onActivityResult(requestCode, resultCode, data);
        facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void initializeFontIndex() {
        // A stored value of -1 means no index has been chosen yet, so the width check runs only on
        // the first launch. Example: 1080 px wide at density 3.0 gives 360 dp and index 0, and
        // 1600 px at density 2.0 gives 800 dp and index 2.
        if (QkSettingsHelper.getFontSize(this) == -1) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float dpWidth = dm.widthPixels / dm.density;
            final int fontSize;
            // Thresholds are in density-independent pixels. Widths above 720 get 2, widths above
            // 600 up to 720 get 1, and anything else gets 0.
            if (dpWidth > 720) {
                fontSize = 2;
            } else if (dpWidth > 600) {
                fontSize = 1;
            } else {
                fontSize = 0;
            }
            QkSettingsHelper.setFontSize(MainActivity.this, fontSize);
        }
    }

    private void startFacebookSession() {
        //Start the session here
        facebookHelper.login(this);
    }

    private void startVkSession() {
        //Start the session here
        mVkHelper.login();
    }

    private void logReq( long user_id ) {
        // Asks the API to log in the given user id automatically. The callback either sends the
        // user on to the game table, returns to the login screen, or offers a retry.
        QkApiWrapper.getInstance(this).autoLogin(MainActivity.this, user_id).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(MainActivity.this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // A refusal needs an explicit "access": false; a response that has no "access" key
                // is treated as success.
                if (responseBody.has("access") && !responseBody.optBoolean("access")) {
                    accessDenied();
                } else {
                    // saveUserRequest stores the response in the database and returns the id that
                    // is then passed to the game table.
                    long user_id = QkGaeJsonHelper.saveUserRequest(MainActivity.this, responseBody, dbHandler);
                    loginSucceeded(user_id, responseBody.optBoolean("show_fb_popup"));
                }
                // Runs after both the denied and the accepted branch.
                QkSettingsHelper.handleSuccessfullGamesReload(MainActivity.this);
            }

            private void loginSucceeded(long user_id, boolean shouldShowFacebookOnLoginPopup) {
                // Pending notifications are cleared before GameTableLauncher finishes this
                // activity.
                QkGcmListenerService.clearNotifications(MainActivity.this);

                GameTableLauncher.launchGameTableActivity(MainActivity.this, user_id, false, shouldShowFacebookOnLoginPopup, true);
            }

            /**
             * Clears the stored session and shows the login screen.
             */
            private void accessDenied() {
                // Cookies and the database settings are both wiped, so the next tryLogin finds no
                // settings and shows the login GUI instead of retrying this user.
                QkGaeApiClient.getInstance(MainActivity.this).clearCookies();
                dbHandler.clearSettings();
                initGUI(ProductHelper.getProduct(MainActivity.this));
            }

            @Override
            public void onApiError(JSONObject responseBody) {
                // An API error shows the login GUI but, unlike accessDenied, leaves cookies and
                // stored settings in place.
                initGUI(ProductHelper.getProduct(MainActivity.this));
            }

            @Override
            public void onFailure(Throwable t) {
                // Network failures don't fall back to the login screen; the user gets a dialog
                // whose button calls tryLogin again, starting the whole decision over.
                showTryAgainDialog(MainActivity.this);
            }

            private void showTryAgainDialog(final Activity a) {
                String title = a.getString(R.string.error_oops_title);
                String message = a.getString(R.string.error_oops_mess);
                String tryAgain = a.getString(R.string.general_try_again);
                final CustomDialog dialog = new CustomDialog.Builder(a)
                        .withTitle(title)
                        .withText(message)
                        .addButton(CustomDialog.Builder.ACTION_POSITIVE, tryAgain, new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                tryLogin();
                            }
                        }, true, false)
                        .build();

                // The callback may run off the UI thread, so the dialog is shown on the UI thread,
                // and only if the activity isn't already finishing, to avoid showing it on a dead
                // window.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!a.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Decides, from stored settings, whether to log in automatically, go straight to the game
     * table, or show the login GUI. It also runs again from the retry dialog.
     */
    private void tryLogin() {
        // Cookies are set up before any branch can send an autoLogin request.
        QkAbstractApiClient.cookieInit(this);
        final int productType = ProductHelper.getProduct(this);
        QkSettingsHelper settings = dbHandler.getSettings();
        // No stored settings means no known user. A premium install can still take over the user
        // id recorded by the lite install; a stored id of 0 means there is none.
        if (settings == null) {
            boolean showGUI = true;
            // No settings, but does Premium App??
            if (QkSettingsHelper.isPremiumApp(this)) {
                long lite_app = QkSettingsHelper.getUserIdFromLiteApp(this);
                if (lite_app != 0) {
                    showGUI = false;
                    // The lite install's cookies are loaded first so the autoLogin request carries
                    // its session.
                    QkGaeApiClient.getInstance(this).loadCookiesWithContentResolver(this);
                    logReq(lite_app);
                }
            }
            if (showGUI) {
                initGUI(productType);
            }

        } else {
            long user_id = settings.getCurrentUserID();
            long autoFullRefreshFreq = settings.getAutoFullRefreshFreq();
            // A full refresh needs a network login through logReq. Otherwise the game table opens
            // directly for the stored user, with no request and with the Facebook popup flag
            // false.
            boolean shouldMakeFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, autoFullRefreshFreq);
            if (shouldMakeFullRefresh) {
                logReq(user_id);
            } else {
                GameTableLauncher.launchGameTableActivity(this, user_id, false, false, true);
            }
        }
    }

    private void facebookLogin() {
        final String faceboookLoginText = getString(R.string.login_facebook);
        // When startSelectLanguageActivity returns false the session starts right away. When it
        // returns true, the flow resumes in onActivityResult under
        // FACEBOOK_LANGUAGE_ACTIVITY_REQUEST, and only on RESULT_OK.
        boolean loginIntent = startSelectLanguageActivity(FACEBOOK_LANGUAGE_ACTIVITY_REQUEST, faceboookLoginText, true);
        if (!loginIntent) {
            startFacebookSession();
        }
    }

    private void launchLoginActivity() {
        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
        // Started with FINISH_ACTIVITY_REQUEST so that a result code of 1 from LoginActivity
        // finishes this screen as well.
        MainActivity.this.startActivityForResult(loginIntent, FINISH_ACTIVITY_REQUEST);
    }

    private void guestLogin() {
        // Same pattern as facebookLogin: a false return goes straight to creating the guest
        // account, and a true return continues in onActivityResult under
        // GUEST_LANGUAGE_ACTIVITY_REQUEST.
        boolean loginIntent = startSelectLanguageActivity(GUEST_LANGUAGE_ACTIVITY_REQUEST, getString(R.string.login_play_guest), true);
        if (!loginIntent) {
            Intent newAccountIntent = new Intent(MainActivity.this, NewGameTableUserActivity.class);
            MainActivity.this.startActivityForResult(newAccountIntent, FINISH_ACTIVITY_REQUEST);
        }
    }

    private void initGUI(final int productType) {
        // Every path that shows the login screen first clears app data except the database,
        // including the retry and access-denied paths.
        QkSettingsHelper.clearAppDataExceptDatabase(this);

        if (productType == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            initGUIEnterprise();
        } else {
            initGUIStandard();
        }
    }

    /**
     * Builds the email-PIN login. The "go" view enables itself once the address looks plausible,
     * and a successful PIN request opens PinInputActivity.
     */
    private void initGUIEnterprise() {
        setContentView(R.layout.activity_main_enterprise);
        setBackground();

        final View go = findViewById(R.id.enterprise_login_first_step);
        final TextView emailView = findViewById(R.id.usernameEditText);
        emailView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                String newText = s.toString();
                go.setEnabled(newText.contains("@") && newText.contains("."));
            }
        });

        go.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final QkApiWrapper instance = QkApiWrapper.getInstance(MainActivity.this);
                final String email = emailView.getText().toString();
                instance.requestLoginPin(email).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(MainActivity.this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        Intent intent = new Intent(MainActivity.this, PinInputActivity.class);
                        // The address is lower-cased with the English locale, so the result
                        // doesn't depend on the device language.
                        intent.putExtra(PinInputActivity.KEY_EMAIL_ADDRESS, email.toLowerCase(Locale.ENGLISH));
                        // The receiver listens for local broadcasts with PinInputActivity's class
                        // name as action; it unregisters itself on the first one it gets.
                        if (mLoginSuccessfulBroadcastReceiver == null) {
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.this);
                            mLoginSuccessfulBroadcastReceiver = new LoginSuccessfulBroadcastReceiver();
                            localBroadcastManager.registerReceiver(mLoginSuccessfulBroadcastReceiver, new IntentFilter(PinInputActivity.class.getName()));
                        }
                        // This activity stays open behind PinInputActivity and finishes only when
                        // the receiver gets a broadcast whose KEY_ACTION_FINISH extra is true.
                        startActivity(intent);
                    }
                });
            }
        });
        // Staging builds get a red, single-line "STAGING" label laid over the whole wrapper view
        // and aligned to its top center.
        if (ProductHelper.isStaging(this)) {
            FeoAutoFitTextView2 autofitTtextView = new FeoAutoFitTextView2(this);
            autofitTtextView.setText("STAGING");
            autofitTtextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            autofitTtextView.setTextColor(Color.RED);
            autofitTtextView.setMaxLines(1);
            autofitTtextView.setShadowLayer(1.0f, 2.0f, 2.0f, Color.argb(255, 255, 255, 255));
            ViewGroup wrapperViewGroup = this.findViewById(R.id.main_wrapper_view);
            wrapperViewGroup.addView(autofitTtextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }


    /**
     * MainActivity implements TextWatcher, but its own callbacks are empty; the enterprise email
     * field uses the anonymous watcher in initGUIEnterprise instead.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Sizes both logos from the screen width and keeps each drawable's height-to-width ratio.
     * Example: a 400x200 logo on a 1080 x 1920 screen becomes 864 x 432 with a top margin of 134.
     */
    private void initLogoSizes() {
        // Set the logo to an xy size of 80% of screen width, using the original png ratio.
        Point qlBtnSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.loginscreen_toplogo);
        // The ratio is height over width, so multiplying a target width by it gives the matching
        // height.
        float qlRatio = (float) qlBtnSize.y / qlBtnSize.x;
        float qlWidth = screenWidth * 0.8f;
        float qlHeight = qlWidth * qlRatio;
        int qlIntWidth = (int) qlWidth;
        int qlIntHeight = (int) qlHeight;
        ImageView qlLogo = findViewById(R.id.qk_logo);
        // Both logos are null-checked, so a layout that lacks either view is simply left alone.
        if (qlLogo != null) {
            // FIT_XY stretches the bitmap to the computed box. Because the box keeps the bitmap's
            // own ratio, the image isn't distorted.
            qlLogo.setScaleType(ScaleType.FIT_XY);
            RelativeLayout.LayoutParams qlLp = (RelativeLayout.LayoutParams) qlLogo.getLayoutParams();
            qlLp.width = qlIntWidth;
            qlLp.height = qlIntHeight;
            // set top margin to 7% of screen height.
            qlLp.topMargin = (int) (screenHeight * 0.07);
            qlLogo.setLayoutParams(qlLp);
        }
        // The Feo Logo is 20% of screen width.
        Point feoBtnSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.login_feo_logo);
        // Example: on a 1080-wide screen the logo is 216 wide. Its left margin is 24 and its top
        // margin is 42, both taken from the width (0.0225 x 1080 and 0.0395 x 1080, truncated).
        float feoRatio = (float) feoBtnSize.y / feoBtnSize.x;
        float feoWidth = screenWidth * 0.2f;
        float feoHeight = feoWidth * feoRatio;
        int feoIntWidth = (int) feoWidth;
        int feoIntHeight = (int) feoHeight;
        ImageView feoLogo = findViewById(R.id.feo_logo);
        if (feoLogo != null) {
            feoLogo.setScaleType(ScaleType.FIT_XY);
            RelativeLayout.LayoutParams feolLp = (RelativeLayout.LayoutParams) feoLogo.getLayoutParams();
            feolLp.width = feoIntWidth;
            feolLp.height = feoIntHeight;
            // The left margin is set to 2.25% screen width...
            int helpMarginLeft = (int) (screenWidth * 0.0225f);
            int helpMarginTop = (int) (screenWidth * 0.0395f);
            feolLp.setMargins(helpMarginLeft, helpMarginTop, 0, 0);
            feoLogo.setLayoutParams(feolLp);
        }
    }


    /**
     * Builds the standard login screen. The new-account button's action depends on the product.
     * Facebook and VK buttons are built in code at 70% of screen width, and the help button is
     * added last.
     */
    private void initGUIStandard() {
        // Sets the contentView to new loginscreen layout
        setContentView(R.layout.activity_main);
        setBackground();
        initLogoSizes();

        TextView newAccountButton = findViewById(R.id.newAccountImageButton);
        if (newAccountButton != null) {
            // For PIXDUEL the new-account button becomes a guest button and marks the user as a
            // guest. Other products clear the guest flag and open CreateUserActivity.
            if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
                newAccountButton.setText(R.string.login_play_guest);
                newAccountButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        QkSettingsHelper.setIsGuestUser(MainActivity.this, true);
                        guestLogin();
                    }
                });
            } else {
                newAccountButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        QkSettingsHelper.setIsGuestUser(MainActivity.this, false);
                        Intent createUserIntent = new Intent(MainActivity.this, CreateUserActivity.class);
                        MainActivity.this.startActivityForResult(createUserIntent, FINISH_ACTIVITY_REQUEST);
                    }
                });
            }

        }
        final AutoFitButton loginButton = findViewById(R.id.loginImageButton);
        if (loginButton != null) {
            loginButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The button's current label is passed to the language screen. If none is
                    // started, LoginActivity opens directly.
                    if (!startSelectLanguageActivity(LANGUAGE_ACTIVITY_REQUEST, loginButton.getText().toString(), false)) {
                        launchLoginActivity();
                    }
                }
            });
        }

        LinearLayout vkButton = new LinearLayout(this);
        vkButton.setBackgroundResource(R.drawable.vk_button_selector);
        vkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Devices below API level 8 get an error dialog instead of the VK login; the
                // Facebook button below has the same check.
                if (android.os.Build.VERSION.SDK_INT < 8) {
                    String text = MainActivity.this.getResources().getString(R.string.old_android_version);
                    QkHelper.showErrorCustomOkDialog(MainActivity.this, text);
                } else {
                    vkLogin();
                }
            }
        });


        LinearLayout facebookButton = new LinearLayout(this);
        facebookButton.setBackgroundResource(R.drawable.facebook_button_selector);
        // The touch listener only plays a click sound on ACTION_DOWN and returns false, so the
        // click listener below still gets the tap.
        facebookButton.setOnTouchListener(this);
        facebookButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT < 8) {
                    // Inform user of unavailability on this android version
                    String text = MainActivity.this.getResources().getString(R.string.old_android_version);
                    QkHelper.showErrorCustomOkDialog(MainActivity.this, text);
                } else {
                    // OK, facebook is available
                    facebookLogin();
                }
            }
        });

        // The Facebook bitmap's ratio sizes both social buttons. Example: screen width 1080 and
        // ratio 0.25 give 756 x 189.
        Point fbBtnSize = FeoGraphicsHelper.getBitmapSize(this, R.drawable.login_facebook_down);
        float fbRatio = (float) fbBtnSize.y / fbBtnSize.x;
        float fbWidth = screenWidth * 0.7f;
        float fbHeight = fbWidth * fbRatio;
        int fbIntWidth = (int) fbWidth;
        int fbIntHeight = (int) fbHeight;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(fbIntWidth, fbIntHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout.LayoutParams vkLp = new RelativeLayout.LayoutParams(fbIntWidth, fbIntHeight);
        vkLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // ---- Login With Facebook Button Text ----
        // TextView
        int textWidth = (int) (0.44f * fbWidth);
        int textHeight = (int) (0.3f * fbHeight);

        final String faceboookLoginText = getString(R.string.login_facebook);
        final String vkLoginText = getString(R.string.login_vk);

        FeoAutoFitTextView2 facebookLoginTextView = new FeoAutoFitTextView2(this);
        facebookLoginTextView.setText(faceboookLoginText);
        facebookLoginTextView.setSingleLine();
        facebookLoginTextView.setTextColor(Color.WHITE);

        FeoAutoFitTextView2 vkLoginTextView = new FeoAutoFitTextView2(this);
        vkLoginTextView.setText(vkLoginText);
        vkLoginTextView.setSingleLine();
        vkLoginTextView.setTextColor(Color.WHITE);

        //margins
        int topOffset = (int) (0.59574467f * fbHeight);
        int startOffset = (int) (0.26050422f * fbWidth);

        LinearLayout.LayoutParams signInTextViewParams = new LinearLayout.LayoutParams(textWidth, textHeight);
        signInTextViewParams.setMargins(startOffset, topOffset, 0, 0);


        LinearLayout.LayoutParams signInVkTextViewParams = new LinearLayout.LayoutParams(textWidth, textHeight);
        signInVkTextViewParams.gravity = Gravity.CENTER_VERTICAL;
        signInVkTextViewParams.setMargins(startOffset, 0, 0, 0);

        facebookButton.addView(facebookLoginTextView, signInTextViewParams);
        vkButton.addView(vkLoginTextView, signInVkTextViewParams);

        //put FB container where it belongs
        RelativeLayout facebookButtonWrapper = findViewById(R.id.newAccountFacebookImageButtonWrapper);
        // The Facebook button is always added, while the VK button appears only when
        // VkHelper.shouldShowVk allows it.
        facebookButtonWrapper.addView(facebookButton, lp);
        // put VK container where it belongs
        if (VkHelper.shouldShowVk(this)) {
            RelativeLayout vkButtonWrapper = findViewById(R.id.newAccountVkImageButtonWrapper);
            vkButtonWrapper.addView(vkButton, vkLp);
        }
        addHelpButton();

    }

    /**
     * Mirrors facebookLogin: either the VK session starts now, or it starts after the language
     * screen returns RESULT_OK under VK_LANGUAGE_ACTIVITY_REQUEST.
     */
    private void vkLogin() {
        final String vkLoginText = getString(R.string.login_vk);
        boolean loginIntent = startSelectLanguageActivity(VK_LANGUAGE_ACTIVITY_REQUEST, vkLoginText, true);
        if (!loginIntent) {
            startVkSession();
        }
    }

    /**
     * Sets the product's background color. Non-enterprise products also get either a static
     * drawable or, on API 11 and above, two rotating sun images.
     */
    private void setBackground() {
        ViewGroup wrapperView = findViewById(R.id.main_wrapper_view);
        wrapperView.setBackgroundColor(QkBackgroundActivity.getBackgroundColorInt(this));
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            // Below API 11 view translation is unavailable, so a static drawable is used and the
            // animated frame is hidden.
            if (android.os.Build.VERSION.SDK_INT < 11) {
                wrapperView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
                FrameLayout loginscreenFrame = findViewById(R.id.new_loginscreen_frame);
                loginscreenFrame.setVisibility(View.GONE);
            } else {

                ImageView sunRightView = findViewById(R.id.loginscreen_spinsun_right);
                ImageView sunLeftView = findViewById(R.id.loginscreen_spinsun_left);

                FrameLayout loginscreenFrame = findViewById(R.id.loginscreen_frame);
                // The frame and suns form a square twice the screen width, shifted so its center
                // sits on the screen's center. Example: 1080 x 1920 gives size 2160, translation X
                // -540 and translation Y -120.
                int size = screenWidth * 2;

                int centerX = -screenWidth / 2;
                int centerY = -(size - screenHeight) / 2;


                android.widget.FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
                loginscreenFrame.setLayoutParams(layoutParams);
                sunLeftView.setLayoutParams(layoutParams);
                sunRightView.setLayoutParams(layoutParams);

                loginscreenFrame.setTranslationX(centerX);
                loginscreenFrame.setTranslationY(centerY);

                // Duration is in milliseconds, so each sun takes 125 seconds per full turn.
                int duration = 125000;

                // PIXDUEL animates only the left sun. Other products also turn the right sun, the
                // opposite way, through +360 against -360.
                if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_PIXDUEL) {
                    animateSun(sunRightView, 360, duration);
                }
                animateSun(sunLeftView, -360, duration);
            }
        }
    }

    private void animateSun(ImageView imageView, float degrees, int duration) {
        // Only the QUIZKAMPEN product outside the Indian version dims the suns to 15% opacity;
        // other products keep them fully opaque.
        if (android.os.Build.VERSION.SDK_INT >= 11 && ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN && !QkLanguageHelper.isIndianVersion(this)) {
            imageView.setAlpha(0.15f);
        }

        // Pivoting at half of the view's own width and height spins the image in place around its
        // center. The linear interpolator and infinite repeat keep the speed steady across turns.
        RotateAnimation anim = new RotateAnimation(0, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(duration);
        imageView.startAnimation(anim);
    }

    /**
     * Adds a " ?" text button in the wrapper's bottom-right corner, sized and inset by fractions
     * of the screen width. It opens the backend's help page in QkWebActivity.
     */
    private void addHelpButton() {
        RelativeLayout wrapperView = findViewById(R.id.main_wrapper_view);
        TextView helpButton = FeoGraphicsHelper.getRegularTextView(this, " ?", 40);

        // Translucency is applied only above API 16; older devices show the button fully opaque.
        if (android.os.Build.VERSION.SDK_INT > 16) {
            helpButton.setAlpha(0.5f);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int helpMarginRight = (int) (screenWidth * 0.04f);
        int helpMarginBottom = (int) (screenWidth * 0.025f);

        lp.setMargins(0, 0, helpMarginRight, helpMarginBottom);

        // The size is given in raw pixels, so it scales with the screen. A 1080-wide screen gets
        // 108 px text with insets of 43 right and 27 bottom.
        float helpButtonTextSize = screenWidth * 0.100f;
        helpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, helpButtonTextSize);
        wrapperView.addView(helpButton, lp);
        helpButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String supportURL = String.format("%s/help?app=1", ProductHelper.getBackendLink(MainActivity.this));
                if (ProductHelper.getProduct(MainActivity.this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
                    // Enterprise builds pass the help URL through the enterprise configuration's
                    // tokenizeUrl before opening it.
                    supportURL = QkEnterpriseConfigurationHelper.getInstance(MainActivity.this).tokenizeUrl(supportURL);
                }
                Intent cornerIntent = new Intent(MainActivity.this, QkWebActivity.class);
                cornerIntent.putExtra("KEY_URL", supportURL);
                startActivity(cornerIntent);
            }
        });
    }

    /**
     * Inherited method from QkFacebookListener
     * callback from fb
     */

    @Override
    public void facebookLoginSucceeded(final String fid, final String email, String name, String accessToken) {
        // Without an access token nothing is sent, and the callback below never runs.
        if (accessToken != null) {
            QkApiWrapper.getInstance(this).loginUsingFacebook(fid, accessToken).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

                private boolean mShouldShowFacebookOnLoginPopup = false;

                @Override
                protected void onApiSuccess(JSONObject responseBody) {

                    // The response is acted on only when hasMoreThanPopUp is true; otherwise the
                    // user stays on this screen, and onFinish still runs.
                    if (QkGaeJsonHelper.hasMoreThanPopUp(responseBody)) {
                        this.mShouldShowFacebookOnLoginPopup = responseBody.optBoolean("show_fb_popup");
                        // A FACEBOOK_FIRST_LOGIN key in the response means no account exists yet,
                        // so the user picks a name in ChooseUserNameActivity; otherwise the user
                        // is saved and the game table opens.
                        if (responseBody.has("FACEBOOK_FIRST_LOGIN")) {
                            firstLogin();
                        } else {
                            long user_id = QkGaeJsonHelper.saveUserRequest(MainActivity.this, responseBody, dbHandler);
                            loginSucceded(user_id, responseBody.optBoolean("show_fb_popup"));
                        }
                    }
                }

                public void loginSucceded(long user_id, boolean shouldShowFacebookOnLoginPopup) {
                    GameTableLauncher.launchGameTableActivity(MainActivity.this, user_id, false, shouldShowFacebookOnLoginPopup, true);
                }


                public void firstLogin() {
                    Intent userIntent = new Intent(MainActivity.this, ChooseUserNameActivity.class);
                    userIntent.putExtra("email", email);
                    userIntent.putExtra("facebook_id", fid);
                    MainActivity.this.startActivityForResult(userIntent, FINISH_ACTIVITY_REQUEST);
                }

                @Override
                protected void onFinish() {
                    // onFinish runs after the success handling, so the progress dialog is
                    // dismissed and the flag set in onApiSuccess can be read here.
                    super.onFinish();
                    fetchUserInfoFinished();
                    // The popup waits while a tutorial bubble is showing, so the two never stack.
                    if (mShouldShowFacebookOnLoginPopup && !TutorialBubbleView.isShowing()) {
                        showFacebookFriendsOnLoginPopup();
                    }
                }
            });
        }
    }

    @Override
    public void vkLoginSucceeded(final String vkId, final String email, String name, String accessToken) {
        // Works like the Facebook callback, with a lowercase "vk_first_login" key. It has no
        // hasMoreThanPopUp check and no onFinish step.
        if (accessToken != null) {
            QkApiWrapper.getInstance(this).loginUsingVk(vkId, accessToken).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    if (responseBody.has("vk_first_login")) {
                        firstLogin();
                    } else {
                        long user_id = QkGaeJsonHelper.saveUserRequest(MainActivity.this, responseBody, dbHandler);
                        loginSucceded(user_id, responseBody.optBoolean("show_fb_popup"));
                    }
                }

                void loginSucceded(long user_id, boolean shouldShowFacebookOnLoginPopup) {
                    GameTableLauncher.launchGameTableActivity(MainActivity.this, user_id, false, shouldShowFacebookOnLoginPopup, true);
                }

                void firstLogin() {
                    Intent userIntent = new Intent(MainActivity.this, ChooseUserNameActivity.class);
                    userIntent.putExtra("email", email);
                    // The new account is tied to the VK id under "vk_id" rather than
                    // "facebook_id"; the result comes back under FINISH_ACTIVITY_REQUEST.
                    userIntent.putExtra("vk_id", vkId);
                    MainActivity.this.startActivityForResult(userIntent, FINISH_ACTIVITY_REQUEST);
                }
            });
        }
    }

    @Override
    public void fetchUserInfoStart() {
        final String loading = getResources().getString(R.string.general_loading);
        // Listener callbacks can arrive off the UI thread, so the dialog is created there and kept
        // in the shared field for later dismissal.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(MainActivity.this, "", loading);
            }
        });
    }

    @Override
    public void fetchUserInfoFinished() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Dismisses only a dialog that exists and is still showing, so calling this before
                // any start, or twice, does nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Friend lists aren't used on the login screen, so both list callbacks are empty.
     */
    @Override
    public void friendListReceived(List<String> friendIDlist,
                                   Map<String, String> friendMap, List<FacebookFriend> friendList) {
    }

    @Override
    public void vkFriendListReceived(List<String> friendIDlist,
                                     Map<String, String> friendMap, List<VkFriend> friendList) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the Facebook button reaches here; only ACTION_DOWN plays sound 1, and the
        // other cases do nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                SoundHandler.getInstance(this).playSound(this, 1);
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's click listener still runs.
        return false;
    }

    @Override
    public void connectionError() {
        // Switches to the main looper, then shows the connection error dialog only while the
        // activity isn't finishing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                if (!MainActivity.this.isFinishing()) {
                    QkHelper.showConnectionErrorCustomDialog(MainActivity.this);
                }
            }
        });
    }

    @Override
    public void onCancel() {
    }

    private void showFacebookFriendsOnLoginPopup() {
        // A fresh DatabaseHandler reads the current user's id. The delegator is kept in a field so
        // later activity results can reach it from onActivityResult.
        mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this, new DatabaseHandler(this).getSettings().getCurrentUserID());
        mFacebookPopupDelegator.showIfShould(this);
    }

    /**
     * Use this class only, to launch GameTableActivity using the static method provided.
     * This is to get more control on the launching of the GameTableActivity.
     */
    @SuppressWarnings("WeakerAccess")
    public static class GameTableLauncher {

        /**
         * Action of the broadcast that is sent when the back stack should be cleared.
         **/
        public static String ACTION_FINISH = "finish";

        /**
         * Launches {@link GameTableActivity} for the given user and finishes {@code activity}.
         *
         * @param userId                         user id put into the Intent, to specify which user the
         *                                       {@link GameTableActivity} should retrieve data for.
         * @param isFirstUser                    if {@code true}, sets the result code of {@code activity} to 1.
         * @param shouldShowFacebookOnLoginPopup is here just for passing on to that parameter
         *                                       in {@link GameTableActivity}
         * @param clearBackStack                 if {@code true}, also sends the {@link #ACTION_FINISH} broadcast.
         */
        public static void launchGameTableActivity(@NonNull Activity activity, final long userId, boolean isFirstUser, boolean shouldShowFacebookOnLoginPopup, boolean clearBackStack) {

            // The user id and popup flag travel as extras under keys defined by DatabaseHandler
            // and GameTableActivity.
            Intent loginIntent = new Intent(activity, GameTableActivity.class);
            loginIntent.putExtra(DatabaseHandler.KEY_USER_ID, userId);
            loginIntent.putExtra(GameTableActivity.SHOW_FB_ON_LOGIN_POPUP, shouldShowFacebookOnLoginPopup);
            activity.startActivity(loginIntent);

            // A result code of 1 tells a parent that started this activity with
            // FINISH_ACTIVITY_REQUEST to finish as well; see MainActivity.onActivityResult.
            if (isFirstUser) {
                activity.setResult(1);
            }

            if (clearBackStack) {
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The finish broadcast goes out through Context.sendBroadcast, not
                // LocalBroadcastManager, with ACTION_FINISH as its action.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(GameTableLauncher.ACTION_FINISH);
                activity.sendBroadcast(broadcastIntent);
            }

            // The calling activity is always finished, whatever the flags.
            activity.finish();
        }
    }

    /**
     * Handles the local broadcast that PinInputActivity sends. It unregisters on the first
     * broadcast it receives, and finishes MainActivity only when KEY_ACTION_FINISH is true.
     */
    private final class LoginSuccessfulBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering comes before the finish check, so a broadcast without the finish flag
            // still removes the receiver.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            if (intent.getBooleanExtra(KEY_ACTION_FINISH, false)) {
                finish();
            }
        }
    }

}
