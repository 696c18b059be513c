/*
 * Shows and edits one user's account settings, loading the user from the local database by the id
 * passed in the launching intent. A header view holds editable name and email fields, plus
 * password fields or, for the enterprise product, a tagline field. It sits above list rows for
 * sound, notifications, the block list and font size. Every watched text change recomputes whether
 * the save button is enabled; saving checks that the passwords match, sends the update through the
 * API wrapper and stores the response locally. The sound row is swapped between two prebuilt items
 * at a fixed index, and picking a font size stores it and restarts the screen.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class UserSettingsActivity extends QkBackgroundActivity implements View.OnClickListener, TextWatcher {
    /**
     * Boolean intent extra; when true, onCreate focuses the email field and opens the keyboard for
     * it.
     */
    public static final String KEY_EMAIL_ACTION = "EMAIL_ACTION";

    BasicListAdapter adapter;
    /**
     * Replaced by a fresh list in onCreate; the adapter is built on that second list.
     */
    ArrayList<BasicListData> settingsList = new ArrayList<BasicListData>();
    /**
     * Position of the sound row in settingsList; it is taken before the row is added, so it is 0.
     */
    private int settingsSoundIndex = 0;
    private User mUser;
    private View mSaveUserSettingsButton;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText passwordAgainEditText;
    private EditText emailEditText;

    /**
     * Reset in onCreate and set once the username info popup has been shown, so the popup appears
     * at most once per activity instance.
     */
    private boolean isUsernamePopupShown;

    private DatabaseHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);
        dbHandler= new DatabaseHandler(this);

        final Bundle extras = getIntent().getExtras();
        // The intent must carry extras with the user id; the same bundle is read again later for
        // the email flag.
        long id = extras.getLong(DatabaseHandler.KEY_USER_ID);
        mUser = dbHandler.getUser(id);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is attached later as the list header.
        LinearLayout infoView = (LinearLayout)inflater.inflate(R.layout.user_settings, null, false);
        hideKeyboardOnClick(infoView);

        mSaveUserSettingsButton = infoView.findViewById(R.id.saveSettings);
        mSaveUserSettingsButton.setOnClickListener(this);
        // Save starts disabled and is only enabled from afterTextChanged when isSomeThingChanged
        // reports a difference.
        mSaveUserSettingsButton.setEnabled(false);
        ((FeoAutoFitTextView2)mSaveUserSettingsButton).setMaxSize(46);

        usernameEditText = (EditText) infoView.findViewById(R.id.usernameEditText);
        // Returns false so the field still takes focus and the cursor normally; the popup opens
        // only on the first finger release.
        usernameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && !isUsernamePopupShown)
                    showUsernamePopup();
                return false;

            }
        });
        isUsernamePopupShown = false;
        passwordEditText = (EditText) infoView.findViewById(R.id.passwordEditText);
        passwordEditText.addTextChangedListener(this);

        TextView tagLineEditText = (TextView)infoView.findViewById(R.id.taglineEditText);
        // The tagline view may be missing from the layout; isSomeThingChanged and onClick then
        // treat the tagline as "".
        if (tagLineEditText != null) {
            tagLineEditText.setText(mUser.getTagLine());
            tagLineEditText.addTextChangedListener(this);
        }

        // This field has no text watcher, so typing here alone never enables save; it is only
        // compared when save is clicked.
        passwordAgainEditText = (EditText) infoView.findViewById(R.id.passswordAgainEditText);

        // Product 2 is the enterprise version
        boolean enterpriseVersion = ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
        // The enterprise product hides both password labels and fields and shows the tagline;
        // other products do the opposite.
        infoView.findViewById(R.id.newPasswordText).setVisibility(enterpriseVersion ? View.GONE : View.VISIBLE);
        infoView.findViewById(R.id.newPasswordAgainText).setVisibility(enterpriseVersion ? View.GONE : View.VISIBLE);
        passwordEditText.setVisibility(enterpriseVersion ? View.GONE : View.VISIBLE);
        passwordAgainEditText.setVisibility(enterpriseVersion ? View.GONE : View.VISIBLE);
        infoView.findViewById(R.id.taglineText).setVisibility(enterpriseVersion ? View.VISIBLE : View.GONE);
        infoView.findViewById(R.id.taglineEditText).setVisibility(enterpriseVersion ? View.VISIBLE : View.GONE);

        emailEditText = (EditText) infoView.findViewById(R.id.emailEditText);
        // Enterprise users cannot edit their email; the field is disabled and given the disabled
        // background.
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            emailEditText.setEnabled(false);
            emailEditText.setBackgroundResource(R.drawable.edittext_rounded_corners_disabled);
        }

        usernameEditText.setText(mUser.getName());
        emailEditText.setText(mUser.getEmail());
        // Watchers are added after the fields are filled, so loading the stored name and email
        // does not trigger afterTextChanged.
        usernameEditText.addTextChangedListener(this);
        emailEditText.addTextChangedListener(this);

        boolean focusEmail = getIntent().getExtras().getBoolean(KEY_EMAIL_ACTION);
        if (focusEmail) {
            emailEditText.requestFocus();
            // The keyboard request is deferred 500 ms, so it runs after onCreate has finished and
            // the field holds focus.
            emailEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(emailEditText, 0);
                }
            }, 500);
        }

        settingsList = new ArrayList<BasicListData>();
        // Both sound items share the label and differ only in icon; each action toggles the stored
        // setting and then swaps the row via setSoundGraphics(false).
        soundOnItem = new BasicListData(R.drawable.settings_sound_on, R.string.menu_sound_fx, new BasicListData.Action() {
            @Override
            public void go() {
                QkSettingsHelper.toggleSound(UserSettingsActivity.this);
                setSoundGraphics(false);
            }
        }, this);

        soundOffItem = new BasicListData(R.drawable.settings_sound_off, R.string.menu_sound_fx, new BasicListData.Action() {
            @Override
            public void go() {
                QkSettingsHelper.toggleSound(UserSettingsActivity.this);
                setSoundGraphics(false);
            }
        }, this);

        settingsSoundIndex = settingsList.size();
        settingsList.add(soundOnItem);

        settingsList.add(new BasicListData(R.drawable.settings_notification_menu, R.string.menu_notifications, new BasicListData.Action() {
            @Override
            public void go() {
                // Plays a sound, then opens notification settings for the same user id.
                SoundHandler.getInstance(UserSettingsActivity.this).playSound(UserSettingsActivity.this, 2);

                Intent nextActivity = new Intent(UserSettingsActivity.this, NotificationSettingsActivity.class);
                nextActivity.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                startActivity(nextActivity);
            }
        }, this));

        settingsList.add(new BasicListData(R.drawable.block_player_avatar, R.string.search_block_list, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(UserSettingsActivity.this).playSound(UserSettingsActivity.this, 2);

                // Opens the block list screen for the same user id.
                Intent blockPlayerIntent = new Intent(UserSettingsActivity.this, BlockPlayerActivity.class);
                blockPlayerIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                startActivity(blockPlayerIntent);
            }
        }, this));

        settingsList.add(new BasicListData(R.drawable.settings_textsize_menu, R.string.menu_font_size, new BasicListData.Action() {
            @Override
            public void go() {
                openFontSizePreferences();
            }
        }, this));

        // The settings form scrolls as the list header, and a padding footer of qk_top_margin
        // height follows the rows.
        ListView listView = (ListView) findViewById(R.id.basicList);
        listView.addHeaderView(infoView);
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        adapter = new BasicListAdapter(this, settingsList);
        listView.setAdapter(adapter);
        // Must run after the adapter is created, because setSoundGraphics may call
        // adapter.notifyDataSetChanged.
        setSoundGraphics(true);
    }

    private void showUsernamePopup() {
        // One-button info dialog about name changes; the flag set afterwards stops later touches
        // from reopening it.
        CustomDialog.Builder builder = new CustomDialog.Builder(this).
                withTitle(R.string.general_info).
                withText(R.string.settings_fyi_name_change).
                addButton(CustomDialog.Builder.ACTION_POSITIVE, this.getText(android.R.string.ok), null, true, false);
        CustomDialog dialog = builder.build();
        dialog.show();
        isUsernamePopupShown = true;
    }

    /**
     * Puts the on or off item at settingsSoundIndex to match the stored setting, and notifies the
     * adapter only when the icon actually changed. A click sound plays only when sound is now on
     * and this is not the initial call. Example: sound on, user taps → setting becomes off →
     * soundOffItem replaces soundOnItem, the images differ, the list refreshes and no sound plays.
     */
    private void setSoundGraphics(boolean firstTime) {
        BasicListData soundSettings = settingsList.get(settingsSoundIndex);
        if (QkSettingsHelper.isUsingSound(this)) {
            settingsList.set(settingsSoundIndex, soundOnItem);
            if(!firstTime){
                SoundHandler.getInstance(this).playSound(this, 2);
            }
        } else {
            settingsList.set(settingsSoundIndex, soundOffItem);
        }
        if (soundSettings.image != settingsList.get(settingsSoundIndex).image) {
            adapter.notifyDataSetChanged();
        }
    }

    private BasicListData soundOnItem;
    private BasicListData soundOffItem;

    /**
     * True when the password is non-empty or the email, name or tagline differs from the stored
     * user. A null stored email counts as "". Emails are compared case-sensitively here, while
     * onClick lowercases both sides.
     */
    private boolean isSomeThingChanged() {
        String user = usernameEditText.getText().toString();
        String email =  emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String oldMail = mUser.getEmail();

        String tagLine = "";
        TextView tagLineEditText = (TextView)findViewById(R.id.taglineEditText);
        if (tagLineEditText != null) {
            tagLine = tagLineEditText.getText().toString();
        }

        if(oldMail == null) oldMail = "";
        return !(password.equals("") &&  oldMail.equals(email) && mUser.getName().equals(user) && mUser.getTagLine().contentEquals(tagLine));
    }

    @Override
    public void onClick(View v) {
        String user = usernameEditText.getText().toString();
        // Lowercased with the English locale so that the comparison and the value sent do not
        // depend on the device locale.
        String email = emailEditText.getText().toString().toLowerCase(Locale.ENGLISH);
        String password = passwordEditText.getText().toString();
        String passwordAgain = passwordAgainEditText.getText().toString();

        String tagLine = "";
        TextView tagLineEditText = (TextView)findViewById(R.id.taglineEditText);
        if (tagLineEditText != null) {
            tagLine = tagLineEditText.getText().toString();
        }

        String oldMail = mUser.getEmail();
        if(oldMail == null){
            oldMail = "";
        }

        // Mismatched passwords only show an error dialog and nothing is sent; two empty fields
        // count as a match.
        if (!password.equals(passwordAgain)) {
            String title = getResources().getString(R.string.error_oops_title);
            String message = getResources().getString(R.string.settings_pwd_mismatch);
            QkHelper.showCustomOkDialog(this, title, message);
        }
        else if (!(password.equals("") && oldMail.toLowerCase(Locale.ENGLISH).equals(email) && mUser.getName().equals(user) && mUser.getTagLine().contentEquals(tagLine))) {
            // Sends the name, email, password and tagline with null for the two other arguments;
            // an unchanged password goes as "".
            QkApiWrapper.getInstance(this).updateUserSettings(this, user, email, null, password, null, tagLine)
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

                        @Override
                        protected void onApiSuccess(JSONObject responseBody) {
                            // Writes the server's user data to the local database through
                            // dbHandler before confirming, then disables save again.
                            QkGaeJsonHelper.saveUserRequest(UserSettingsActivity.this, responseBody, dbHandler);
                            final String title = getResources().getString(R.string.settings_update_succeeded);
                            final String message = getResources().getString(R.string.settings_new_values_saved);


                            mSaveUserSettingsButton.setEnabled(false);
                            QkHelper.showCustomOkDialog(UserSettingsActivity.this, title, message);
                        }
                    });

        }
    }

    //När man skriver i textrutorna
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every watched field ends here, so the save button's state is recomputed after each edit.
        mSaveUserSettingsButton.setEnabled(isSomeThingChanged());
    }

    public void openFontSizePreferences() {
        FrameLayout layout = new FrameLayout(this);
        // Padding is 6.5% of screen width and the top padding half of that; for example, width
        // 1080 gives 70 and 35.
        int padding = (int) (screenWidth * 0.065f);
        int paddingFont = (int) (padding / 2f);
        layout.setPadding(padding, paddingFont, 0, 0);

        RadioGroup radioGroup = new RadioGroup(this);
        layout.addView(radioGroup);

        int i = 0;
        final String[] fontSizes = new String[] {
                getString(R.string.menu_font_size_small), getString(R.string.menu_font_size_normal), getString(R.string.menu_font_size_large)
        };
        int currentSize = QkSettingsHelper.getFontSize(this);
        for (String size : fontSizes) {
            RadioButton button = new RadioButton(this);
            button.setText(size);
            radioGroup.addView(button);
            // Button ids are 0, 1 and 2, matching the stored font-size index, so checkedId can go
            // straight to setFontSize.
            button.setId(i);
            // Pre-checking happens before the change listener is attached, so opening the dialog
            // does not save or restart.
            if (currentSize == i)
                button.setChecked(true);
            i++;
        }

        Drawable background = new PaintDrawable(ContextCompat.getColor(this, R.color.custom_popup_default_background));
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            layout.setBackground(background);
        } else {
            layout.setBackgroundDrawable(background);
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(this).
                withTitle(R.string.menu_font_size).
                withBody(layout).
                addButton(CustomDialog.Builder.ACTION_NEGATIVE, this.getText(android.R.string.cancel), null, true, false);
        final CustomDialog dialog = builder.build();

        // A selection stores the size and restarts the screen; dismissal is posted to the main
        // looper, so it runs after this callback returns.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setFontSize(checkedId);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss(false);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Stores the index through QkSettingsHelper, then restarts the activity so the new size is
     * used when it is rebuilt.
     */
    public void setFontSize(int fontSizeIndex) {
        QkSettingsHelper.setFontSize(this, fontSizeIndex);
        restartActivity();
    }


}
