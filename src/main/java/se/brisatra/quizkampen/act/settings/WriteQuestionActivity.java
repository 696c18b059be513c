/*
 * Lets a signed-in user compose a text question with one correct and three wrong answers and post
 * it to the backend. onCreate loads the user from the local database and requests categories; only
 * when that request succeeds does setCategories sort them and call initGUI, which builds the
 * screen, so every view field stays null until then. Submitting runs forgotPopup, which either
 * lists what is missing in a dialog or posts the question and clears the answers. When the
 * image-question setting is on, an overlaid button hands the half-written form to
 * WriteImageQuestionActivity through intent extras and closes this screen.
 */
package se.brisatra.quizkampen.act.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

public class WriteQuestionActivity extends QkBackgroundActivity implements TextWatcher, View.OnClickListener {

    /**
     * Opened in onCreate and reused for reading the user, caching categories and saving user data
     * returned after a post.
     */
    private DatabaseHandler dbHandler;
    /**
     * Exclusive lower bound: forgotPopup rejects a trimmed question of 10 characters or fewer, so
     * at least 11 are needed.
     */
    public static final int MIN_QUESTION_LENGTH = 10;
    /**
     * Null until the first successful category load; setCategories then clears and refills the
     * same list instead of replacing it.
     */
    private ArrayList<QkCategory> mCategories;
    private CheckBox termsCheckBox;
    private User user;
    /**
     * Set by initGUI; this and the other view fields below are null before the category request
     * succeeds.
     */
    private WriteQuestionCard mQuestionCard;
    private WriteQuestionAlternative mCorrect;
    private WriteQuestionAlternative mWrong1;
    private WriteQuestionAlternative mWrong2;
    private WriteQuestionAlternative mWrong3;
    /**
     * Only created when the image-question setting is on; otherwise it stays null.
     */
    private View mGoToWiqButton;

    /**
     * Keeps URLSpan's click handling and link drawing, but turns the underline off after the
     * superclass has set it.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

    }

    /**
     * Swaps every URLSpan in the text, in place, for an underline-free one over the same start and
     * end, then returns the same object it was given.
     */
    private Spannable removeUnderlines(Spannable p_Text) {
        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            p_Text.setSpan(span, start, end, 0);
        }

        return p_Text;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DatabaseHandler(this);
        // The launching intent must carry extras holding KEY_USER_ID; the user row is looked up
        // before any network call.
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(userId);
        // Building the UI is deferred to the category callback, because the question card is
        // constructed with the sorted list.
        loadCategories();
    }

    /**
     * Builds the whole screen: a ScrollView holding a FrameLayout, which holds a vertical column
     * of the question card and the inflated write_question layout, plus the optional
     * image-question button on top. It must run after mCategories is set and before any handler
     * reads the answer fields.
     */
    private void initGUI() {
        ScrollView scrollView = new ScrollView(this);

        setContentView(scrollView);

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's own layout params are ignored and lp2 below
        // sets its size.
        View lowerHalf = li.inflate(R.layout.write_question, null);

        termsCheckBox = (CheckBox) lowerHalf.findViewById(R.id.checkBox);

        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            // The cast assumes the layout's checkbox is an AppCompatCheckBox; WILD_CARD matches
            // every state, so the button is tinted white whether checked, pressed or disabled.
            AppCompatCheckBox checkBox = (AppCompatCheckBox) termsCheckBox;
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            StateSet.WILD_CARD
                    },
                    new int[]{
                            Color.WHITE
                    }
            );
            checkBox.setSupportButtonTintList(colorStateList);
        }

        TextView eulaText = (TextView) lowerHalf.findViewById(R.id.eula);

        eulaText.setMovementMethod(LinkMovementMethod.getInstance());

        boolean isEnterprise = ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;

        // Enterprise builds pick a path-style terms page and then pass it through tokenizeUrl;
        // other builds use a query-style page on the backend link.
        CharSequence url = String.format(isEnterprise ? "%s/terms-conditions?" : "%s/?infopage=terms_conditions",
                ProductHelper.getBackendLink(this));

        if (isEnterprise) {
            url = QkEnterpriseConfigurationHelper.getInstance(this).tokenizeUrl(url.toString(), false);
        }

        String linkString = "<a href=\"%s\">%s</a>";
        linkString = String.format(linkString, url, getString(R.string.write_question_terms));
        // The layout's existing EULA sentence and the anchor go through Html.fromHtml together, so
        // that sentence is read as HTML as well; the LinkMovementMethod set above makes the
        // resulting link clickable.
        Spannable withMarks = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(eulaText.getText().toString() + " " + linkString));
        Spannable removed = removeUnderlines(withMarks);
        eulaText.setText(removed);
        eulaText.setLinkTextColor(Color.GREEN);


        // Card and answers take 96% of the screen width and the rest is split evenly: with
        // screenWidth 1080, w = (int) 1036.8 = 1036 and margin = (1080 - 1036) / 2 = 22.
        int w = (int) (screenWidth * 0.96);
        int margin = (screenWidth - w) / 2;



        mQuestionCard = new WriteQuestionCard(this, w, mCategories);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        hideKeyboardOnClick(ll);

        // The card gets a fixed size from getCardHeight, plus the margin above and below it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w,
                mQuestionCard.getCardHeight());
        lp.setMargins(0, margin, 0, margin);
        lp.gravity = Gravity.CENTER;
        ll.addView(mQuestionCard, lp);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        lp2.gravity = Gravity.CENTER;
        ll.addView(lowerHalf, lp2);

        // lp2 is reused with MATCH_PARENT for both the column inside the FrameLayout and the
        // FrameLayout inside the ScrollView.
        lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        FrameLayout mainLayout = new FrameLayout(this);
        mainLayout.addView(ll, lp2);

        // Added after the column so the FrameLayout draws the button over the card; its final
        // position is set once layout has run.
        if (QkSettingsHelper.getWiqEnabled(this)) {
            addWriteImageQuestionButton(this, mainLayout);
        }
        scrollView.addView(mainLayout, lp2);

        View submit = lowerHalf.findViewById(R.id.submitQuestionButton);
        submit.setOnClickListener(this);

        mCorrect = (WriteQuestionAlternative) lowerHalf.findViewById(R.id.correctEditText);
        mWrong1 = (WriteQuestionAlternative) lowerHalf.findViewById(R.id.wrongEditText1);
        mWrong2 = (WriteQuestionAlternative) lowerHalf.findViewById(R.id.wrongEditText2);
        mWrong3 = (WriteQuestionAlternative) lowerHalf.findViewById(R.id.wrongEditText3);

        FeoGraphicsHelper.addAlternativeButtonStyle(this, mCorrect, w);
        FeoGraphicsHelper.addAlternativeButtonStyle(this, mWrong1, w);
        FeoGraphicsHelper.addAlternativeButtonStyle(this, mWrong2, w);
        FeoGraphicsHelper.addAlternativeButtonStyle(this, mWrong3, w);

        // Each answer keeps margin only on the sides facing another answer: correct right and
        // bottom, wrong1 left and bottom, wrong2 top and right, wrong3 left and top. With margin
        // 22 halved to 11, two answers in a 2×2 arrangement end up 22 px apart and flush with the
        // outer edges.
        margin = margin / 2;
        LinearLayout.LayoutParams lpTmp = (LinearLayout.LayoutParams) mCorrect.getLayoutParams();
        lpTmp.setMargins(0, 0, margin, margin);
        mCorrect.setLayoutParams(lpTmp);

        lpTmp = (LinearLayout.LayoutParams) mWrong1.getLayoutParams();
        lpTmp.setMargins(margin, 0, 0, margin);
        mWrong1.setLayoutParams(lpTmp);

        lpTmp = (LinearLayout.LayoutParams) mWrong2.getLayoutParams();
        lpTmp.setMargins(0, margin, margin, 0);
        mWrong2.setLayoutParams(lpTmp);

        lpTmp = (LinearLayout.LayoutParams) mWrong3.getLayoutParams();
        lpTmp.setMargins(margin, margin, 0, 0);
        mWrong3.setLayoutParams(lpTmp);
    }

    /**
     * Creates the square switch-to-image button, wires it to WriteImageQuestionActivity and places
     * it beside the question card after the first layout pass. Its size comes from the card
     * height: a 400 px card gives a 100 × 100 button.
     */
    private void addWriteImageQuestionButton(@NonNull Context context, @NonNull ViewGroup mainLayout) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int btnWidth = (mQuestionCard.getCardHeight()) / 4;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(btnWidth, btnWidth);

        mGoToWiqButton = li.inflate(R.layout.upload_text_question_buttons, mainLayout, false);
        StateListDrawable uploadDrawable = new StateListDrawable();
        Drawable normal = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.upload_pic_button_alpha,
                R.drawable.upload_pic_button, QkColorHelper.colorFromResource(context, R.color.writeTextQuestionChangeToImage));
        Drawable pressed = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.upload_pic_button_alpha,
                R.drawable.upload_pic_button_down, QkColorHelper.colorFromResource(context, R.color.writeTextQuestionChangeToImage));
        Resources res = context.getResources();
        // The pressed state is added first because a StateListDrawable uses the first entry whose
        // states match, and WILD_CARD would match a pressed button too.
        uploadDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        uploadDrawable.addState(StateSet.WILD_CARD, normal);

        mGoToWiqButton.setBackgroundDrawable(uploadDrawable);
        ((ImageView) mGoToWiqButton).setImageDrawable(res.getDrawable(R.drawable.upload_pic_button_2));
        ((ImageView) mGoToWiqButton).setScaleType(ImageView.ScaleType.FIT_CENTER);
        mGoToWiqButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundHandler.getInstance(WriteQuestionActivity.this).playSound(WriteQuestionActivity.this, 2);
                Intent intent = new Intent(WriteQuestionActivity.this, WriteImageQuestionActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                // The form content travels as extras and this activity then finishes, so the text
                // survives only through the intent.
                saveQuestionStateToIntent(intent);
                startActivity(intent);
                supportFinishAfterTransition();
            }

        });

        mainLayout.addView(mGoToWiqButton, lp);

        final ViewTreeObserver observer = mGoToWiqButton.getViewTreeObserver();
        // Setting X and Y needs API 11, so on older versions the button keeps its default
        // FrameLayout position.
        if (Build.VERSION.SDK_INT >= 11) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                private boolean isExecuted = false;

                @Override
                    @TargetApi(11)
                    public void onGlobalLayout() {
                        // The flag makes the placement run once even if the listener could not be
                        // removed, since the observer fetched before the view was attached may no
                        // longer be alive. The removal call is chosen by API level, with 16 and up
                        // using removeOnGlobalLayoutListener.
                        if (!isExecuted) {
                            if (observer.isAlive()) {
                                if (Build.VERSION.SDK_INT >= 16) {
                                    observer.removeOnGlobalLayoutListener(this);
                                } else {
                                    observer.removeGlobalOnLayoutListener(this);
                                }
                            }
                            isExecuted = true;
                            // Pins the button to the right screen edge and centres it on the card:
                            // card y 22, height 400 and button height 100 give y = 22 + (400 -
                            // 100) / 2 = 172.
                            mGoToWiqButton.setX(screenWidth - mGoToWiqButton.getWidth());
                            mGoToWiqButton.setY(mQuestionCard.getY() + ((mQuestionCard.getHeight() - mGoToWiqButton.getHeight()) / 2));
                            // Both sides of the card are padded by 1.2 button widths, 120 px for a
                            // 100 px button, so its content stays clear of the overlaid button and
                            // remains symmetric.
                            mQuestionCard.setPadding((int) (mGoToWiqButton.getWidth() * 1.2), mQuestionCard.getPaddingTop(),
                                    (int) (mGoToWiqButton.getWidth() * 1.2), mQuestionCard.getPaddingBottom());
                        }
                    }
                });
        }
    }

    /**
     * Terms state and category index are always written; the question and each answer only when
     * non-empty, so the receiver finds no extra at all for a blank field.
     */
    private void saveQuestionStateToIntent(@NonNull Intent intent) {
        intent.putExtra(WriteImageQuestionActivity.KEY_ACCEPTED_CONDITIONS, termsCheckBox.isChecked());
        if (!TextUtils.isEmpty(mQuestionCard.getQuestionText())) {
            intent.putExtra(WriteImageQuestionActivity.KEY_QUESTION_TEXT, mQuestionCard.getQuestionText());
        }
        int categoryIndex = mQuestionCard.getCategoryIndex();
        intent.putExtra(WriteImageQuestionActivity.KEY_CATEGORY_INDEX, categoryIndex);
        if (!TextUtils.isEmpty(mCorrect.getText())) {
            intent.putExtra(WriteImageQuestionActivity.KEY_ANSWER_CORRECT, mCorrect.getText().toString());
        }
        if (!TextUtils.isEmpty(mWrong1.getText())) {
            intent.putExtra(WriteImageQuestionActivity.KEY_ANSWER_WRONG_1, mWrong1.getText().toString());
        }
        if (!TextUtils.isEmpty(mWrong2.getText())) {
            intent.putExtra(WriteImageQuestionActivity.KEY_ANSWER_WRONG_2, mWrong2.getText().toString());
        }
        if (!TextUtils.isEmpty(mWrong3.getText())) {
            intent.putExtra(WriteImageQuestionActivity.KEY_ANSWER_WRONG_3, mWrong3.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Validates the form on submit and either posts the question or shows one dialog listing every
     * problem. Answers and question are trimmed first, so whitespace-only input counts as empty.
     */
    private void forgotPopup() {
        String correctString = mCorrect.getText().toString().trim();
        String wrong1String = mWrong1.getText().toString().trim();
        String wrong2String = mWrong2.getText().toString().trim();
        String wrong3String = mWrong3.getText().toString().trim();
        String question = mQuestionCard.getQuestionText().trim();
        QkCategory category = mQuestionCard.getCategory();
        String popupMessage = "";

        String wrongQuestion = getString(R.string.write_missing_question);
        String wrongAlternative = getString(R.string.write_missing_wrong);
        String wrongCheckBox = getString(R.string.write_missing_terms);
        String wrongCategory = getString(R.string.write_missing_category);
        String wrongCorrect = getString(R.string.write_missing_correct);

        if (correctString.length() == 0) {
            popupMessage += wrongCorrect + "\n";
        }
        // The same wrong-answer message is added once per empty wrong field, so it can appear up
        // to three times.
        if (wrong1String.length() == 0) {
            popupMessage += wrongAlternative + "\n";
        }
        if (wrong2String.length() == 0) {
            popupMessage += wrongAlternative + "\n";
        }
        if (wrong3String.length() == 0) {
            popupMessage += wrongAlternative + "\n";
        }
        if (category == null) {
            popupMessage += wrongCategory + "\n";
        }
        if (!termsCheckBox.isChecked()) {
            popupMessage += wrongCheckBox + "\n";
        }
        // Uses <=, so a 10-character question is rejected while "What is 2+2" (11 characters)
        // passes.
        if (question.length() <= MIN_QUESTION_LENGTH) {
            popupMessage += wrongQuestion + "\n";
        }

        String title = getString(R.string.general_missing);

        // An empty message already implies a category; the request sends the trimmed texts, the
        // category id and the user's string id and name.
        if ((popupMessage.length() <= 0) && (category != null)) {
            long catId = category.getCategoryId();
            QkApiWrapper.getInstance(this).postQuestion(
                    question,
                    correctString,
                    wrong1String,
                    wrong2String,
                    wrong3String,
                    catId,
                    user.getStringId(),
                    user.getName()
            ).enqueue(new QkErrorTriggersDialogCallback(this) {
                        @Override
                        protected void onErrorDialogDismissed() {
                            supportFinishAfterTransition();
                        }

                        @Override
                        protected void onApiSuccess(JSONObject responseBody) {
                            // On success the card's text and all four answers are cleared for
                            // another question; the terms checkbox is left as it is and the screen
                            // stays open.
                            mQuestionCard.resetText();
                            mCorrect.setText("");
                            mWrong1.setText("");
                            mWrong2.setText("");
                            mWrong3.setText("");
                            JSONObject userDataJson = responseBody.optJSONObject("user");
                            // User data is saved only when the response carries a user object, and
                            // the whole response body is passed on.
                            if (userDataJson != null) {
                                QkGaeJsonHelper.saveUserRequest(WriteQuestionActivity.this, responseBody, dbHandler);
                            }
                        }
                    });
        } else {
            QkHelper.showCustomOkDialog(WriteQuestionActivity.this, title, popupMessage);
        }

    }

    /**
     * Copies the given categories into mCategories, sorts them and then builds the UI, so each
     * call rebuilds the whole content view. Null entries sort last; others sort by their localized
     * name with String.compareTo, which is case-sensitive, so names must be non-null.
     */
    private void setCategories(List<QkCategory> cat) {
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        } else {
            mCategories.clear();
        }
        mCategories.addAll(cat);
        final int north = 1;
        final int south = -1;
        final int equal = 0;
        Collections.sort(mCategories, new Comparator<QkCategory>() {
            public int compare(QkCategory lhs, QkCategory rhs) {
                if (lhs == null) {
                    return (rhs == null) ? equal : north;
                } else {
                    if (rhs == null) {
                        return south;
                    } else {
                        String name1 = lhs.getName(WriteQuestionActivity.this);
                        String name2 = rhs.getName(WriteQuestionActivity.this);
                        return name1.compareTo(name2);
                    }
                }
            }
        });
        initGUI();
    }

    /**
     * Fetches categories from the API; only the success handler is defined here, and initGUI runs
     * only from it.
     */
    private void loadCategories() {
        QkApiWrapper.getInstance(this).getCategories()
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        JSONObject catObjs = responseBody.optJSONObject("categories");
                        List<QkCategory> cats = new ArrayList<>();

                        // JSON object keys have no guaranteed order, which is why setCategories
                        // sorts the list afterwards.
                        Iterator<String> iter = catObjs.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                QkCategory category = QkGaeJsonHelper.customCategoryFromInsideJson(catObjs.getJSONObject(key));
                                if (category != null) {
                                    // If the parsed category has no name, the name is taken from
                                    // QkJson.getString on the categories object under the same
                                    // key.
                                    if (TextUtils.isEmpty(category.getName(WriteQuestionActivity.this))) {
                                        category.setName(QkJson.getString(catObjs, key));
                                    }
                                    cats.add(category);
                                    // The list built so far is saved after each accepted category.
                                    dbHandler.saveCategories(cats);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace(System.err);
                            }
                        }

                        setCategories(cats);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is routed here; the image-question button has its own listener.
        if (v.getId() == R.id.submitQuestionButton) {
            forgotPopup();
        }
    }

    /**
     * Enterprise builds get an empty action bar; others get one button that opens the backend's
     * wiki redirect in a browser via ACTION_VIEW.
     */
    @Override
    public void initActionBar() {
        List<ImageView> actionButtons = new ArrayList<>();

        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            ImageView bugreport = new ImageView(this);
            bugreport.setImageResource(R.drawable.actionbar_search_facts_selector);
            bugreport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = String.format("%s/?redirect=wiki",
                            ProductHelper.getBackendLink(WriteQuestionActivity.this));
                    Uri uri = Uri.parse(url);
                    Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browser);
                }
            });
            actionButtons.add(bugreport);
        }

        generateActionBar(actionButtons);
    }

}
