/*
 * Collects a six-digit PIN in six one-character fields fed by a custom on-screen keyboard, then
 * logs in with it and an email address passed in the launching intent. Each field's text watcher
 * moves focus to the next field, and after the last one to the accept view. A shared focus
 * listener clears any field as it gains focus, so moving focus backwards is also what deletes a
 * digit. The accept view is enabled only when the fields together hold six characters, and its
 * click sends the login request. Cut, copy and paste on any field act on the whole PIN at once,
 * and a successful login stores the user, sends a local finish broadcast, and opens either the
 * welcome screen or the game table.
 */
package se.brisatra.quizkampen.act.login;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import retrofit.Call;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.views.CustomFontDarkEditText;
import se.brisatra.quizkampen.views.CustomFontDarkEditTextContextMenuListened;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * Hosts the PIN screen and, as the keyboard's action-key listener, receives its number and delete
 * presses.
 */
public class PinInputActivity extends QkBackgroundActivity implements PinInputKeyboard.OnActionKeyListener {

    /**
     * Intent extra holding the email address; it is package-private, read once in onCreate, and
     * passed unchanged as the email argument of the login call.
     */
    static final String KEY_EMAIL_ADDRESS = PinInputActivity.class.getCanonicalName() + ".KEY_EMAIL_ADDRESS";

    /**
     * Number of PIN digits. It must match the six digit fields and the indices 0 to 5 that
     * setComposedPin reads, and it gates both paste and the accept view.
     */
    private static final int PIN_LENGTH = 6;

    /**
     * Custom keyboard that the six digit fields are registered with in setFocusHandling; it is
     * released in onDestroy.
     */
    private PinInputKeyboard mCustomKeyboard;

    /**
     * Six single-digit fields in left-to-right order; their concatenation is the PIN.
     */
    private CustomFontDarkEditTextContextMenuListened mDigit0;
    private CustomFontDarkEditTextContextMenuListened mDigit1;
    private CustomFontDarkEditTextContextMenuListened mDigit2;
    private CustomFontDarkEditTextContextMenuListened mDigit3;
    private CustomFontDarkEditTextContextMenuListened mDigit4;
    private CustomFontDarkEditTextContextMenuListened mDigit5;

    /**
     * Login button whose width is a quarter of the screen; it is enabled only while the PIN is
     * complete.
     */
    private View mAcceptView;
    private String mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_input);

        mCustomKeyboard = new PinInputKeyboard(this, R.id.custom_keyboard);
        mCustomKeyboard.setOnActionKeyListener(this);

        mDigit0 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_0);
        mDigit1 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_1);
        mDigit2 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_2);
        mDigit3 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_3);
        mDigit4 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_4);
        mDigit5 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_5);

        // One listener is shared by all six fields, so a context-menu action on any field applies
        // to the complete PIN rather than to that field's single character.
        CustomFontDarkEditTextContextMenuListened.OnContextMenuListener onContextMenuListener = new CustomFontDarkEditTextContextMenuListened.OnContextMenuListener() {

            @Override
            public boolean onTextCut() {
                // Cut copies the whole PIN first, then empties every field. Each setText fires
                // that field's watcher, which finds the text empty, so focus does not move but the
                // accept view is disabled.
                onTextCopy();
                mDigit0.setText("");
                mDigit1.setText("");
                mDigit2.setText("");
                mDigit3.setText("");
                mDigit4.setText("");
                mDigit5.setText("");
                // Focus returns to the first field so that entry restarts from the left.
                mDigit0.requestFocus();
                return true;
            }

            @Override
            public boolean onTextPaste() {
                String clipBoardText;
                // The framework ClipboardManager with ClipData exists from Honeycomb on; older
                // releases only offer the text-based android.text.ClipboardManager.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData primaryClip = clipboard.getPrimaryClip();
                    // An empty clipboard, or a clip whose first item has no text, leaves the
                    // fields untouched.
                    CharSequence clipText = (primaryClip != null && primaryClip.getItemCount() > 0) ? primaryClip.getItemAt(0).getText() : null;
                    if (clipText == null) {
                        return true;
                    }
                    clipBoardText = clipText.toString();
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipBoardText = clipboard.getText().toString();
                }
                // Only a string of exactly six digits is applied: 012345 fills all fields, while
                // 01234, 0123456 or 12a456 are ignored. The length check also rejects an empty
                // string, which isDigitsOnly alone would accept.
                if (TextUtils.isDigitsOnly(clipBoardText) && PIN_LENGTH == clipBoardText.length()) {
                    setComposedPin(clipBoardText);
                }
                return true;
            }

            @Override
            public boolean onTextCopy() {
                // Copies the concatenated PIN even when it is incomplete, for example 123 after
                // three digits, and the same text also serves as the clip description label.
                String text = retrieveComposedPin();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = new android.content.ClipData(new ClipDescription(text, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}), new ClipData.Item(text));
                    clipboard.setPrimaryClip(clip);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
                return true;
            }
        };

        mDigit0.setContextMenuListener(onContextMenuListener);
        mDigit1.setContextMenuListener(onContextMenuListener);
        mDigit2.setContextMenuListener(onContextMenuListener);
        mDigit3.setContextMenuListener(onContextMenuListener);
        mDigit4.setContextMenuListener(onContextMenuListener);
        mDigit5.setContextMenuListener(onContextMenuListener);

        // mAcceptView is assigned here and is then used by the watchers added next and by the
        // click listener wired in initOnClickListeners.
        initAcceptView();
        setFocusHandling();

        addObserverForSquareShape(mDigit0);
        addObserverForSquareShape(mDigit1);
        addObserverForSquareShape(mDigit2);
        addObserverForSquareShape(mDigit3);
        addObserverForSquareShape(mDigit4);
        addObserverForSquareShape(mDigit5);

        // The value is null when the extra is absent, and it is passed to the login call as it is.
        mEmail = getIntent().getStringExtra(KEY_EMAIL_ADDRESS);

        initOnClickListeners();

        triggerCodeInfoAnimation();

        // Staging builds get a red STAGING label with a white shadow, laid over the whole main
        // wrapper and aligned to the top centre.
        if (ProductHelper.isStaging(this)) {
            TextView stagingTextView = new FeoAutoFitTextView2(this);
            stagingTextView.setText("STAGING");
            stagingTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            stagingTextView.setTextColor(Color.RED);
            stagingTextView.setMaxLines(1);
            stagingTextView.setShadowLayer(1, 2, 2, Color.argb(255, 255, 255, 255));
            ((ViewGroup) findViewById(R.id.main_wrapper_view)).addView(stagingTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void initAcceptView() {
        mAcceptView = findViewById(R.id.enterprise_login_second_step);
        ViewGroup.LayoutParams layoutParams = mAcceptView.getLayoutParams();
        // screenWidth comes from the base activity. A 1080 px wide screen gives a 270 px wide
        // accept view, and the cast drops any fraction.
        layoutParams.width = (int) (screenWidth * 0.25);
        mAcceptView.setLayoutParams(layoutParams);
    }

    /**
     * Chains the fields: a non-empty field hands focus to its right neighbour, and every change
     * re-evaluates the accept view. Because gaining focus clears a field, the neighbour is emptied
     * as soon as it is reached, so typing over an existing PIN overwrites it digit by digit.
     */
    private void setFocusHandling() {
        mDigit0.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a non-empty result advances focus; a cleared field, as after cut or a
                // focus-gain clear, keeps focus where it is.
                if (!TextUtils.isEmpty(s.toString())) {
                    mDigit1.requestFocus();
                }
                updateAcceptEnabled();
            }
        });
        mDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    mDigit2.requestFocus();
                }
                updateAcceptEnabled();
            }
        });
        mDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    mDigit3.requestFocus();
                }
                updateAcceptEnabled();
            }
        });
        mDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    mDigit4.requestFocus();
                }
                updateAcceptEnabled();
            }
        });
        mDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    mDigit5.requestFocus();
                }
                updateAcceptEnabled();
            }
        });
        mDigit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    // After the sixth digit, focus is requested for the accept view rather than
                    // for another field.
                    mAcceptView.requestFocus();
                }
                updateAcceptEnabled();
            }
        });

        // Clearing on focus gain is what lets onDeleteKeyPress delete a digit just by moving
        // focus, and what lets a revisited field take a new digit. Skipping the clear while an
        // action mode shows keeps the digit while the copy or paste menu is open.
        View.OnFocusChangeListener focusGainListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(@NonNull View v, boolean hasFocus) {
                // Clear the field when it gains focus, unless the copy/paste action mode is showing.
                if (hasFocus && !((CustomFontDarkEditTextContextMenuListened) v).isShowingActionMode()) {
                    ((TextView) v).setText("");
                }
            }
        };

        mDigit0.setOnFocusChangeListener(focusGainListener);
        mDigit1.setOnFocusChangeListener(focusGainListener);
        mDigit2.setOnFocusChangeListener(focusGainListener);
        mDigit3.setOnFocusChangeListener(focusGainListener);
        mDigit4.setOnFocusChangeListener(focusGainListener);
        mDigit5.setOnFocusChangeListener(focusGainListener);

        mCustomKeyboard.registerInputSource(mDigit0);
        mCustomKeyboard.registerInputSource(mDigit1);
        mCustomKeyboard.registerInputSource(mDigit2);
        mCustomKeyboard.registerInputSource(mDigit3);
        mCustomKeyboard.registerInputSource(mDigit4);
        mCustomKeyboard.registerInputSource(mDigit5);
    }

    /**
     * Makes a view square by setting its height to its width once, after the first layout pass has
     * given it a width.
     */
    private void addObserverForSquareShape(@NonNull final View view) {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // Wait until the view actually is added and layouted in the view hierarchy, and then do the
        // sizing magic.

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Guards against running twice when the observer was no longer alive and the listener
            // therefore could not be removed.
            private boolean isExecuted = false;

            @Override
            public void onGlobalLayout() {
                if (!isExecuted) {
                    if (viewTreeObserver.isAlive()) {
                        // API 16 renamed the removal method; older releases only have
                        // removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= 16) {
                            viewTreeObserver.removeOnGlobalLayoutListener(this);
                        } else {
                            viewTreeObserver.removeGlobalOnLayoutListener(this);
                        }
                    }
                    isExecuted = true;
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // For example, a field laid out 120 px wide becomes 120 px tall, and
                    // setLayoutParams then requests a new layout with that height.
                    layoutParams.height = view.getWidth();
                    view.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Wires the accept view to the login request, sending the stored email and the composed PIN as
     * the password.
     */
    private void initOnClickListeners() {
        mAcceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmail;
                String password = retrieveComposedPin();
                final Context context = PinInputActivity.this;
                Call<JSONObject> call = QkApiWrapper.getInstance(PinInputActivity.this).login(context, email, password);
                // Only the success path is overridden here. A response without a true logged_in
                // flag leaves the screen as it is.
                call.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(PinInputActivity.this) {

                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        if (responseBody.has("logged_in") && responseBody.optBoolean("logged_in")) {
                            DatabaseHandler db = new DatabaseHandler(context);
                            // The returned id identifies the saved user and is handed to whichever
                            // screen opens next.
                            final long id = QkGaeJsonHelper.saveUserRequest(PinInputActivity.this, responseBody, db);
                            // The broadcast's action is this class's name and it carries the
                            // finish flag defined by MainActivity; LocalBroadcastManager delivers
                            // it only within the app.
                            Intent finishMainActivity = new Intent(PinInputActivity.class.getName());
                            finishMainActivity.putExtra(MainActivity.KEY_ACTION_FINISH, true);
                            LocalBroadcastManager.getInstance(PinInputActivity.this).sendBroadcast(finishMainActivity);

                            // Without a numeric avatar code the user goes through the WelcomeScreenActivity
                            // after the enterprise settings are loaded; otherwise straight to the game table.

                            //noinspection ConstantConditions
                            String avatarCode = responseBody.optJSONObject("user").optString("avatar_code");
                            // For example, an avatar_code of 12 goes straight to the game table,
                            // while an empty code or A1 goes through the welcome screen.
                            if (TextUtils.isEmpty(avatarCode) || !TextUtils.isDigitsOnly(avatarCode)) {
                                // The welcome screen is started only when loadEnterpriseSettings
                                // runs the Runnable, and this activity finishes after its exit
                                // transition.
                                QkEnterpriseConfigurationHelper.getInstance(PinInputActivity.this).loadEnterpriseSettings(PinInputActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent welcomeScreenIntent = new Intent(PinInputActivity.this, WelcomeScreenActivity.class);
                                        Bundle userData = new Bundle();
                                        userData.putLong("user_id", id);
                                        welcomeScreenIntent.putExtras(userData);

                                        PinInputActivity.this.startActivity(welcomeScreenIntent);
                                        PinInputActivity.this.supportFinishAfterTransition();
                                    }
                                });
                            } else {
                                MainActivity.GameTableLauncher.launchGameTableActivity(PinInputActivity.this, id, false, false, true);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reveals the code info view by scaling its height from 0 to full size over one second,
     * anchored at its top-left corner with pivot 0,0. An accelerating curve with factor 1.5 makes
     * the growth speed up towards the end, and the view is made visible as the animation starts.
     */
    private void triggerCodeInfoAnimation() {
        final View target = findViewById(R.id.code_info_view);

        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f);
        AccelerateInterpolator interpolator = new AccelerateInterpolator(1.5f);
        animation.setInterpolator(interpolator);
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        target.startAnimation(animation);

    }

    @Override
    protected void onDestroy() {
        // The keyboard is released before the superclass tears the activity down.
        mCustomKeyboard.destroy();
        super.onDestroy();
    }

    /**
     * Concatenates the six fields from left to right, and empty fields add nothing. For example 1,
     * empty, 3 gives 13, a length of 2 that updateAcceptEnabled treats as incomplete.
     */
    @NonNull
    private String retrieveComposedPin() {
        return mDigit0.getText().toString() + mDigit1.getText() + mDigit2.getText() + mDigit3.getText() + mDigit4.getText() + mDigit5.getText();
    }

    /**
     * The caller must pass at least six characters, and only onTextPaste calls it, after checking
     * for exactly six digits. Each setText fires that field's watcher, which moves focus to the
     * next field and clears it there just before that field is filled in turn.
     */
    private void setComposedPin(@NonNull String pin) {
        mDigit0.setText(String.valueOf(pin.charAt(0)));
        mDigit1.setText(String.valueOf(pin.charAt(1)));
        mDigit2.setText(String.valueOf(pin.charAt(2)));
        mDigit3.setText(String.valueOf(pin.charAt(3)));
        mDigit4.setText(String.valueOf(pin.charAt(4)));
        mDigit5.setText(String.valueOf(pin.charAt(5)));
        // Focus ends on the accept view, as it does after typing a sixth digit.
        mAcceptView.requestFocus();
    }

    /**
     * Returns the focused view only when it is one of the custom edit fields and null otherwise,
     * so onNumberPress drops presses made while focus is elsewhere.
     */
    @Nullable
    private TextView retrieveCurrentlyFocusedInputField() {
        View view = getCurrentFocus();
        if (view instanceof CustomFontDarkEditText) {
            view = (TextView) view;
        } else {
            view = null;
        }
        return (TextView) view;
    }

    private void updateAcceptEnabled() {
        // Enabled exactly when the concatenated text is six characters long; with five filled
        // fields the length is 5 and the view is disabled.
        mAcceptView.setEnabled(retrieveComposedPin().length() == PIN_LENGTH);
    }

    /**
     * Deletion works through focus: giving a field focus clears it through the focus listener.
     */
    @Override
    public void onDeleteKeyPress() {
        View currentInput = getCurrentFocus();
        if (currentInput instanceof CustomFontDarkEditText) {
            // While the first field is focused, focus does not move and its digit stays.
            if (currentInput != mDigit0) {
                // Moves to the left neighbour, which is cleared as it gains focus. For example,
                // with 1, 2 and 3 entered and focus on the empty fourth field, delete empties the
                // third field.
                View viewToFocus = currentInput.focusSearch(View.FOCUS_LEFT);
                viewToFocus.requestFocus();
            }
        } else {
            // Find the right input field
            if (!TextUtils.isEmpty(mDigit5.getText())) {
                // With focus outside the fields, such as on the accept view after a full PIN, the
                // rightmost filled field is focused and thereby cleared. When all fields are
                // empty, the first field gets focus.
                mDigit5.requestFocus();
            } else if (!TextUtils.isEmpty(mDigit4.getText())) {
                mDigit4.requestFocus();
            } else if (!TextUtils.isEmpty(mDigit3.getText())) {
                mDigit3.requestFocus();
            } else if (!TextUtils.isEmpty(mDigit2.getText())) {
                mDigit2.requestFocus();
            } else if (!TextUtils.isEmpty(mDigit1.getText())) {
                mDigit1.requestFocus();
            } else {
                mDigit0.requestFocus();
            }

            // This will trigger the deletion
        }
    }

    /**
     * Writes the digit into the focused field, replacing its content; that field's watcher then
     * moves focus on to the next field.
     */
    @Override
    public void onNumberPress(char number) {
        TextView inputField = retrieveCurrentlyFocusedInputField();
        if (inputField != null) {
            inputField.setText(String.valueOf(number));
        }
    }

}
