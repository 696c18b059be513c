/*
 * Builds the settings screen as a scrolling list of rows, where each row plays a sound and opens
 * another screen, usually passing the user id as an extra. Which rows appear depends on settings
 * flags, product checks, the selected language and the platform version. onCreate loads the user
 * and settings through a DatabaseHandler and creates an in-app purchase helper, and onDestroy
 * closes both. When lifeline mode applies, a coin bank header and a hidden coins store popup are
 * built, and the purchase helper's callbacks refresh the coin counts and warning markers on both
 * bank views. Log-out is confirmed in a dialog, sends finish and log-out broadcasts, and schedules
 * a restart of MainActivity in a fresh task.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.CoinsStoreView;
import se.brisatra.quizkampen.act.game.LifelineBankView;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.LogOutReceiver;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.PremiumPlayIntent;
import se.brisatra.quizkampen.views.QuestionCardFactory;

/**
 * Receives the bank view's openCoinsStore request, the store view's close and package clicks, and
 * the purchase helper's query and sync callbacks.
 */
public class SettingsActivity extends QkBackgroundActivity implements LifelineBankView.LifelineBankInterface, CoinsStoreView.CoinsStoreListener, QkIapHelper.IabListener {

    /**
     * Alias for this, used inside the anonymous listeners, where a bare this would mean the
     * listener object.
     */
    private Activity activity;
    private QkSettingsHelper qkSettings;

    /**
     * -1 marks that onResume has not run yet, so the first resume never counts as a colour change.
     */
    private int oldBgIntColor = -1;
    /**
     * Null until the first onResume, so the first comparison of the seen flags is skipped.
     */
    private Boolean oldSeenCqm = null;
    private Boolean oldSeenWiq;

    /**
     * Hosts the coins store popup; onBackPressed asks it first whether it handles the back press.
     */
    private FeoPopupHandler feoPopupHandler;

    private DatabaseHandler dbHandler;
    private User user;
    private LifelineBankView lifelineBankView;
    private CoinsStoreView lifelineCoinsStoreWrapper;
    private QkIapHelper qkIapHelper;
    private BasicListAdapter basicListAdapter;

    /**
     * Progress dialog shown after log-out is confirmed; onPause dismisses it if it is still
     * showing.
     */
    private ProgressDialog mLogOutDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);

        activity = this;

        dbHandler = new DatabaseHandler(this);
        // The launching intent must carry extras, because getExtras() returns null when there are
        // none and this line would then throw.
        long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);

        // Passing this as the listener routes queryDone and the sync callbacks back to this
        // activity.
        qkIapHelper = new QkIapHelper(this, dbHandler, getPubKey(), this);

        qkSettings = dbHandler.getSettings();

        feoPopupHandler = new FeoPopupHandler(this);

        // Rows show in the order they are added below, and each row's action runs when that row is
        // tapped.
        ArrayList<BasicListData> settingsList = new ArrayList<>();

        // Opened with startActivity rather than forceStart, and without the user id extra.
        if (qkSettings.isPromoCodeEnabled()) {
            settingsList.add(new BasicListData(
                    R.drawable.promo_code_avatar,
                    R.string.menu_promo_code,
                    new BasicListData.Action() {
                        @Override
                        public void go() {
                            SoundHandler.getInstance(activity).playSound(activity, 2);

                            Intent intent = new Intent(activity, CodeInputActivity.class);
                            startActivity(intent);
                        }
                    }, this));
        }

        settingsList.add(
                new BasicListData(
                        R.drawable.settings_user_settings,
                        R.string.menu_settings,
                        new BasicListData.Action() {
                            @Override
                            public void go() {
                                SoundHandler.getInstance(activity).playSound(activity, 2);

                                Intent intent = new Intent(activity, UserSettingsActivity.class);
                                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                                forceStart(intent);
                            }
                        },
                        this));

        settingsList.add(
                new BasicListData(
                        R.drawable.settings_create_avatar_icon,
                        R.string.menu_avatar,
                        new BasicListData.Action() {
                            @Override
                            public void go() {
                                SoundHandler.getInstance(activity).playSound(activity, 2);

                                Intent intent = new Intent(activity, CreateAvatarActivity.class);
                                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());

                                forceStart(intent);
                            }
                        },
                        this));

        settingsList.add(
                new BasicListData(
                        R.drawable.settings_change_color_icon,
                        R.string.menu_colors,
                        new BasicListData.Action() {
                            @Override
                            public void go() {
                                SoundHandler.getInstance(activity).playSound(activity, 2);

                                Intent intent = new Intent(activity, ColorPaletteActivity.class);
                                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());

                                forceStart(intent);
                            }
                        },
                        this));

        // When the question workshop flag is off, the else branch adds at most one row. A product
        // other than ProductHelper.PRODUCT_PIXDUEL gets WriteQuestionActivity. PRODUCT_PIXDUEL
        // gets WriteImageQuestionActivity only when the wiq flag is on and the SDK is 11 or
        // higher, and otherwise no row at all.
        if (qkSettings.isCqmEnabled()) {
            settingsList.add(
                    new BasicListData(
                            R.drawable.settings_create_questions_icon,
                            R.string.menu_question_workshop,
                            new BasicListData.Action() {
                                @Override
                                public void go() {
                                    SoundHandler.getInstance(activity).playSound(activity, 2);

                                    Intent intent = new Intent(activity, QuestionWorkshopActivity.class);
                                    intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());

                                    startActivity(intent);
                                }
                            },
                            this));
        } else {
            if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_PIXDUEL) {
                settingsList.add(
                        new BasicListData(
                                R.drawable.settings_create_questions_icon,
                                R.string.menu_write_questions,
                                new BasicListData.Action() {
                                    @Override
                                    public void go() {
                                        SoundHandler.getInstance(activity).playSound(activity, 2);

                                        Intent intent = new Intent(activity, WriteQuestionActivity.class);
                                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                                        forceStart(intent);
                                    }
                                },
                                this));
            }
            if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL && qkSettings.isWiqEnabled() && Build.VERSION.SDK_INT >= 11) {
                settingsList.add(
                        new BasicListData(
                                R.drawable.settings_create_questions_icon,
                                R.string.menu_write_questions,
                                new BasicListData.Action() {
                                    @Override
                                    public void go() {
                                        SoundHandler.getInstance(activity).playSound(activity, 2);

                                        Intent intent = new Intent(activity, WriteImageQuestionActivity.class);
                                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                                        forceStart(intent);
                                    }
                                },
                                this));
            }
        }

        // The premium row needs all three checks to pass: not a premium app, not fulmium, and a
        // product value other than 2.
        if (!QkSettingsHelper.isPremiumApp(this) && !ProductHelper.isFulmium(this) && ProductHelper.getProduct(this) != 2) {
            settingsList.add(
                    new BasicListData(
                            R.drawable.premium_icon,
                            R.string.menu_premium,
                            new BasicListData.Action() {
                                @Override
                                public void go() {
                                    SoundHandler.getInstance(activity).playSound(activity, 2);
                                    Intent intent = new PremiumPlayIntent(SettingsActivity.this);
                                    forceStart(intent);
                                }
                            },
                            this));
        }

        settingsList.add(
                new BasicListData(
                        R.drawable.help_icon,
                        R.string.menu_help,
                        new BasicListData.Action() {
                            @Override
                            public void go() {
                                SoundHandler.getInstance(activity).playSound(activity, 2);

                                Intent intent = new Intent(activity, HelpActivity.class);
                                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                                forceStart(intent);
                            }
                        },
                        this));

        // The log-out row needs a selected language whose country code is present and is not "th",
        // plus a product other than PRODUCT_PIXDUEL. A null language or a null country code hides
        // the row.
        final QkLanguage lang = QkSettingsHelper.getSelectedLanguage(this);
        if (lang != null && lang.getCountryCode() != null && !lang.getCountryCode().equals("th") && ProductHelper.getProduct(this) != ProductHelper.PRODUCT_PIXDUEL) {
            settingsList.add(
                    new BasicListData(
                            R.drawable.log_out_icon,
                            R.string.menu_log_out,
                            new BasicListData.Action() {
                                @Override
                                public void go() {
                                    SoundHandler.getInstance(activity).playSound(activity, 2);
                                    confirmLogOut();
                                }
                            },
                            this));
        }

        CustomFontTextView eulaText;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be added as a list footer below the last row.
        eulaText = (CustomFontTextView) inflater.inflate(R.layout.eula, null, false);

        eulaText.setGravity(Gravity.CENTER);
        eulaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundHandler.getInstance(activity).playSound(activity, 2);

                Intent intent = new Intent(activity, EulaActivity.class);
                forceStart(intent);
            }
        });

        // The bank shows only for a non-enterprise product in lifeline mode that is not fulmium.
        // This flag also decides whether the coins store view is built at all.
        boolean showLifelineBank = false;
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE && qkSettings.isUsingLifeLineMode() && !ProductHelper.isFulmium(this)) {
            showLifelineBank = true;
        }

        ViewGroup bankWrapper = null;
        if (showLifelineBank) {
            // Sizes scale with the screen width. For example, a width of 1080 gives a bank height
            // of 108 and a bottom margin of 10, because 10.8 is truncated to an int.
            final int bankHeight = (int) (screenWidth * 0.1f);
            final int margin = (int) (bankHeight * 0.1f);

            bankWrapper = new FrameLayout(this);
            lifelineBankView = new LifelineBankView(this, bankHeight, true, this);
            lifelineBankView.updateCoinsGUI(user, qkSettings);

            // Uses the bank view's own width and height fields, and the right gravity pins it to
            // the right edge of the full-width wrapper.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    lifelineBankView.width,
                    lifelineBankView.height);
            lp.gravity = Gravity.RIGHT;

            bankWrapper.setPadding(0, 0, 0, margin);
            bankWrapper.addView(lifelineBankView, lp);
        }

        ListView listView = (ListView) findViewById(R.id.basicList);
        // The top padding header is added first, so the bank header sits below the top margin. All
        // headers and the footer are added before setAdapter, which older platform versions
        // require.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        if (showLifelineBank) {
            listView.addHeaderView(bankWrapper);
        }

        listView.addFooterView(eulaText);

        basicListAdapter = new BasicListAdapter(this, settingsList);
        listView.setAdapter(basicListAdapter);


        // The card width computed here sizes the coins store view so that it matches the question
        // card layout.
        final int horizontalMargin = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        final int cardWidth = QuestionCardFactory.getCardWidth(screenWidth, horizontalMargin);

        if (showLifelineBank) {
            // Without the bank, lifelineCoinsStoreWrapper stays null, and queryDone checks for
            // that.
            addLifelineCoinsStoreView(cardWidth);
        }
    }

    /**
     * The cancel button passes no listener. The yes button shows a progress dialog and sends both
     * broadcasts. The runnable given as the dismiss listener is what calls logOut.
     */
    private void confirmLogOut() {

        CustomDialog dialog = new CustomDialog.Builder(this)
            .withTitle(R.string.menu_log_out)
            .withText(R.string.log_out_confirm_dialog_body)
            .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.cancel), null, true, false)
            .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    // An empty title plus a loading text; the dialog stays up until onPause
                    // dismisses it.
                    mLogOutDialog = ProgressDialog.show(SettingsActivity.this, "",
                            getString(R.string.general_loading));
                    localCastFinish();
                    broadcastLogOutToLite();
                }
            }, true, true)
            .setShowClose(false)
            .setDismissListener(new Runnable() {
                @Override
                public void run() {
                    logOut();
                }
            })
            .setCancelable(true)
            .build();

        dialog.show();
    }

    private void localCastFinish() {
        // The action string is this class's full name, and the KEY_ACTION_FINISH extra set to true
        // asks registered receivers to finish. LocalBroadcastManager delivers it only inside this
        // app's process.
        Intent finish = new Intent(SettingsActivity.class.getName());
        finish.putExtra(GameTableActivity.KEY_ACTION_FINISH, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(finish);
    }

    private void broadcastLogOutToLite() {
        // Sends only when the package name contains "premium" and the product is not enterprise.
        // Lowercasing with Locale.ENGLISH keeps the match from depending on the device locale,
        // since some locales lowercase letters differently.
        if (
                getPackageName().toLowerCase(Locale.ENGLISH).contains("premium") &&
                        ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE
                ) {
            Intent actionLogOut = new Intent();
            actionLogOut.setAction("se.brisatra.quizkampen.base.ACTION_LOG_OUT");
            // The package basename extra lets the receiving LogOutReceiver tell which app family
            // sent the log-out.
            actionLogOut.putExtra(LogOutReceiver.EXTRA_PACKAGE_BASENAME, QkSettingsHelper.getPackageBasename(this));
            sendBroadcast(actionLogOut);
        }
    }

    private void logOut() {
        // Settings are cleared before the restart is scheduled, so the restarted MainActivity
        // starts from cleared settings.
        dbHandler.clearSettings();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent baseRestart = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK makes the restarted MainActivity begin a fresh task
        // instead of stacking onto the existing one.
        baseRestart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for the same
        // intent, so the extras and flags built here are the ones used.
        PendingIntent restartIntent = PendingIntent.getActivity(getBaseContext(), 0, baseRestart, PendingIntent.FLAG_CANCEL_CURRENT);
        // A trigger time of 0 in RTC lies in the past, so the alarm fires straight away. API 23+
        // uses setExactAndAllowWhileIdle so it also fires while the device idles, API 19+ uses
        // setExact because set became inexact from 19, and older versions use plain set.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, 0, restartIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC, 0, restartIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, 0, restartIntent);
        }

    }

    private void addLifelineCoinsStoreView(int cardWidth) {
        // The store view holds its own bank view, separate from the header's, so both have to be
        // refreshed whenever coins change.
        lifelineCoinsStoreWrapper = new CoinsStoreView(this, cardWidth, screenHeight, this);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettings);
        // Hidden until openCoinsStore shows it through the popup handler.
        lifelineCoinsStoreWrapper.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLogOutDialog != null && mLogOutDialog.isShowing()) {
            mLogOutDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Values read here are compared with those saved on the previous resume, to spot changes
        // made in screens opened from this list.
        final int colorInt = getBgInt(this);
        boolean seenCqm = QkSettingsHelper.hasSeenCqm(this);
        boolean seenWiQ = QkSettingsHelper.hasSeenWiq(this);
        // Hämta ifrån ColorPaletteActivity
        if (oldBgIntColor != -1 && colorInt != oldBgIntColor) {
            basicListAdapter.notifyDataSetChanged();
        }

        // A change to either seen flag also redraws the rows. Each check is skipped while its
        // previous value is still null.
        if ((oldSeenCqm != null && seenCqm != oldSeenCqm) ||
                (oldSeenWiq != null && seenWiQ != oldSeenWiq)
                ) {
            basicListAdapter.notifyDataSetChanged();
        }

        // Saved for the comparison on the next resume.
        oldBgIntColor = colorInt;
        oldSeenCqm = seenCqm;
        oldSeenWiq = seenWiQ;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are closed here because onCreate opened them for the whole life of the activity.
        dbHandler.close();
        qkIapHelper.close();
    }

    @Override
    public void initActionBar() {
        // Adds a single info button that opens CreditsActivity with the user id; generateActionBar
        // lays out the buttons passed in the list.
        ImageView infoBtn = new ImageView(this);
        String infoBtnDesc = getResources().getString(R.string.settings_info_credits);
        infoBtn.setContentDescription(infoBtnDesc);
        infoBtn.setImageResource(R.drawable.icon_info_selector);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CreditsActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                forceStart(intent);
            }
        });
        ArrayList<ImageView> buttons = new ArrayList<ImageView>();
        buttons.add(infoBtn);
        generateActionBar(buttons);
    }

    @Override
    public void queryDone() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettings);
        }
    }

    @Override
    public void syncedPurchase() {
        if (dbHandler != null && user != null) {
            QkCoins qkCoins = dbHandler.getUserCoins(user.getId());
            user.setCoins(qkCoins);
            lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettings);
            lifelineBankView.updateCoinsGUI(user, qkSettings);
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
            lifelineBankView.removeWarningTriangle();
            Log.d("yo", "Sync purchase!");
        }
    }

    @Override
    public void syncError() {
        if (lifelineCoinsStoreWrapper != null && lifelineBankView != null) {
            Log.d("yo", "Sync error!");
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
            lifelineBankView.removeWarningTriangle();
        }
    }
    @Override
    public void syncFailure() {
        if (lifelineCoinsStoreWrapper != null && lifelineBankView != null) {
            Log.d("yo", "Sync failure!");
            lifelineCoinsStoreWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
            lifelineBankView.addWarningTriangle(warningClickListener);
        }
    }

    @Override
    public void onBackPressed() {
        // When the popup handler reports that it handled the back press, the activity stays open;
        // otherwise the default back behaviour runs.
        if (!feoPopupHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the purchase flow go to the helper first, and only results it does not
        // handle reach the superclass.
        if (qkIapHelper != null && qkIapHelper.handleActivityResult(requestCode, resultCode, data)) {
            // everything is handled by qkIapHelper.handleActivityResult
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void openCoinsStore() {
        feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
    }

    public void closeCoinsStore() {
        feoPopupHandler.closePopup();
    }

    @Override
    public void coinsStoreCloseClicked() {
        closeCoinsStore();
    }

    @Override
    public void coinsStorePackageClicked(QkCoinsData qkCoinsData) {
        // Starts a purchase of the tapped package's sku, passing the listener and a "settings"
        // tag.
        qkIapHelper.performCoinsPurchase(qkCoinsData.sku, purchaseListener, "settings");
    }

    /**
     * Created at construction, before onCreate; it reads feoPopupHandler only when a callback
     * runs. A successful purchase closes the store popup.
     */
    private final QkIapHelper.PurchaseListener purchaseListener = new QkIapHelper.PurchaseListener() {
        @Override
        public void begin() {
            Log.d("yo", "Final: Purchase coins begin.");
        }

        @Override
        public void success() {
            Log.d("yo", "Final: Purchase coins success.");
            feoPopupHandler.closePopup();
        }

        @Override
        public void error() {
            Log.d("yo", "Final: Purchase coins error.");
        }

        @Override
        public void failure() {
        }
    };

    /**
     * Reads qkIapHelper only when clicked, which is after onCreate has set it, and asks it to sync
     * purchases to the server again.
     */
    final View.OnClickListener warningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            qkIapHelper.syncPurchasesToServer();
        }
    };
}
