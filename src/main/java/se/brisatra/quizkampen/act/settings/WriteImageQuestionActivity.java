/*
 * Collects an image question (picture, question, one correct and three wrong answers, category,
 * accepted terms) and posts it with the user's id and name. onCreate fills the fields from the
 * intent extras and starts loading categories from the server. onActivityResult scales the picked
 * picture and encodes it to PNG bytes. submit lists every missing item in one dialog and posts
 * only when none is missing. The spinner's first entry is a placeholder, so spinner position minus
 * one indexes mCategories, which is sorted by display name.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.User;

/**
 * Write an image question: a picture from the album, the question, four answers and a category.
 * WriteQuestionActivity hands over what was typed there with the KEY_* extras.
 */
public class WriteImageQuestionActivity extends QkBackgroundActivity implements View.OnClickListener {
    /**
     * These extras are read once in onCreate, and KEY_CATEGORY_INDEX is read again after the
     * categories arrive.
     */
    public static final String KEY_ACCEPTED_CONDITIONS = "KEY_ACCEPTED_CONDITIONS";
    public static final String KEY_CATEGORY_INDEX = "KEY_CATEGORY_INDEX";
    public static final String KEY_QUESTION_TEXT = "KEY_QUESTION_TEXT";
    public static final String KEY_ANSWER_CORRECT = "KEY_ANSWER_CORRECT";
    public static final String KEY_ANSWER_WRONG_1 = "KEY_ANSWER_WRONG_1";
    public static final String KEY_ANSWER_WRONG_2 = "KEY_ANSWER_WRONG_2";
    public static final String KEY_ANSWER_WRONG_3 = "KEY_ANSWER_WRONG_3";

    /**
     * Request code that ties the picker's result back to onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 303;
    /**
     * Largest allowed width or height, in pixels, after scaling.
     */
    private static final int MAX_IMAGE_SIZE = 640;

    private DatabaseHandler dbHandler;
    private User user;
    /**
     * Filled by loadCategories and sorted by name. It stays empty until the server replies, and
     * the spinner has no adapter until then.
     */
    private final ArrayList<QkCategory> mCategories = new ArrayList<>();
    private Spinner mCategorySpinner;
    private EditText mQuestion, mCorrect, mWrong1, mWrong2, mWrong3;
    private CheckBox mTermsCheckBox;
    private ImageView mImageView;
    /**
     * Null until a picture has been decoded, and set back to null after a successful post.
     */
    private byte[] mImageBytes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is marked as seen as soon as it opens, before any input.
        QkSettingsHelper.setHasSeenWiq(this);

        dbHandler = new DatabaseHandler(this);
        // The user comes from the local database by the id in the extras; its string id and name
        // are posted with the question.
        user = dbHandler.getUser(getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID));

        setContentView(R.layout.activity_write_image_question);

        mImageView = (ImageView) findViewById(R.id.wiqImage);
        mQuestion = (EditText) findViewById(R.id.wiqQuestionEditText);
        mCorrect = (EditText) findViewById(R.id.wiqCorrectEditText);
        mWrong1 = (EditText) findViewById(R.id.wiqWrongEditText1);
        mWrong2 = (EditText) findViewById(R.id.wiqWrongEditText2);
        mWrong3 = (EditText) findViewById(R.id.wiqWrongEditText3);
        mTermsCheckBox = (CheckBox) findViewById(R.id.wiqTermsCheckBox);
        mCategorySpinner = (Spinner) findViewById(R.id.wiqCategorySpinner);

        Bundle extras = getIntent().getExtras();
        // Absent extras fall back to an unticked box and empty text.
        mTermsCheckBox.setChecked(extras.getBoolean(KEY_ACCEPTED_CONDITIONS, false));
        mQuestion.setText(extras.getString(KEY_QUESTION_TEXT, ""));
        mCorrect.setText(extras.getString(KEY_ANSWER_CORRECT, ""));
        mWrong1.setText(extras.getString(KEY_ANSWER_WRONG_1, ""));
        mWrong2.setText(extras.getString(KEY_ANSWER_WRONG_2, ""));
        mWrong3.setText(extras.getString(KEY_ANSWER_WRONG_3, ""));

        findViewById(R.id.wiqChooseImageButton).setOnClickListener(this);
        findViewById(R.id.wiqSubmitButton).setOnClickListener(this);

        loadCategories();
    }

    private void loadCategories() {
        QkApiWrapper.getInstance(this).getCategories()
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // Categories arrive as an object keyed by id; no key order is relied on,
                        // because the list is sorted below.
                        JSONObject catObjs = responseBody.optJSONObject("categories");
                        mCategories.clear();
                        if (catObjs != null) {
                            Iterator<String> iter = catObjs.keys();
                            while (iter.hasNext()) {
                                QkCategory category = QkGaeJsonHelper.customCategoryFromInsideJson(catObjs.optJSONObject(iter.next()));
                                // Entries the helper cannot turn into a category are skipped.
                                if (category != null) {
                                    mCategories.add(category);
                                }
                            }
                        }
                        // The categories are saved locally in the order they were read, before
                        // sorting.
                        dbHandler.saveCategories(mCategories);
                        // Sorting compares localised names from getName with String.compareTo, so
                        // upper-case initials sort before lower-case ones.
                        Collections.sort(mCategories, new Comparator<QkCategory>() {
                            public int compare(QkCategory lhs, QkCategory rhs) {
                                return lhs.getName(WriteImageQuestionActivity.this).compareTo(rhs.getName(WriteImageQuestionActivity.this));
                            }
                        });

                        List<String> names = new ArrayList<>();
                        // The placeholder at position 0 shifts every category down one, so spinner
                        // position p maps to mCategories index p - 1.
                        names.add(getString(R.string.write_missing_category));
                        for (QkCategory category : mCategories) {
                            names.add(category.getName(WriteImageQuestionActivity.this));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(WriteImageQuestionActivity.this,
                                android.R.layout.simple_spinner_item, names);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mCategorySpinner.setAdapter(adapter);

                        // The handed-over value is treated as an index into the sorted list and
                        // applied only if in range. For example, index 2 selects spinner position
                        // 3, while -1 or an index past the end leaves the placeholder.
                        int index = getIntent().getExtras().getInt(KEY_CATEGORY_INDEX, -1);
                        if (index >= 0 && index < mCategories.size()) {
                            mCategorySpinner.setSelection(index + 1);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wiqChooseImageButton) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), REQUEST_PICK_IMAGE);
        } else {
            submit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results without a URI are ignored, leaving any earlier picture in
        // place.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // A stream the decoder cannot read yields null, and the earlier picture and bytes
                // stay.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap == null) {
                    return;
                }
                // The scale never exceeds 1, so only larger pictures shrink. For example,
                // 1920x1080 gives 640/1920 and becomes 640x360, while 500x300 keeps its size.
                float scale = Math.min(1f, (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality of 100 has no effect; these bytes are what
                // submit posts.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                mImageBytes = out.toByteArray();
                mImageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    private void submit() {
        String question = mQuestion.getText().toString().trim();
        String correct = mCorrect.getText().toString().trim();
        String wrong1 = mWrong1.getText().toString().trim();
        String wrong2 = mWrong2.getText().toString().trim();
        String wrong3 = mWrong3.getText().toString().trim();
        // The placeholder at position 0 gives -1, and a spinner without an adapter yet reports -1,
        // giving -2; both fail the category check below.
        int categoryIndex = mCategorySpinner.getSelectedItemPosition() - 1;

        // Every missing item is added on its own line, so the user sees all problems in a single
        // dialog.
        String popupMessage = "";
        if (mImageBytes == null) {
            popupMessage += getString(R.string.screens_wiq_missing_image) + "\n";
        }
        if (TextUtils.isEmpty(question)) {
            popupMessage += getString(R.string.write_missing_question) + "\n";
        }
        if (TextUtils.isEmpty(correct)) {
            popupMessage += getString(R.string.write_missing_correct) + "\n";
        }
        // One message covers all three wrong answers and is added if any of them is empty.
        if (TextUtils.isEmpty(wrong1) || TextUtils.isEmpty(wrong2) || TextUtils.isEmpty(wrong3)) {
            popupMessage += getString(R.string.write_missing_wrong) + "\n";
        }
        if (categoryIndex < 0) {
            popupMessage += getString(R.string.write_missing_category) + "\n";
        }
        if (!mTermsCheckBox.isChecked()) {
            popupMessage += getString(R.string.write_missing_terms) + "\n";
        }
        if (popupMessage.length() > 0) {
            QkHelper.showCustomOkDialog(this, getString(R.string.general_missing), popupMessage);
            return;
        }

        // Here categoryIndex is at least 0 and below mCategories.size(), because the spinner was
        // built from that list with one extra entry in front.
        QkApiWrapper.getInstance(this).postImageQuestion(question, correct, wrong1, wrong2, wrong3,
                mCategories.get(categoryIndex).getCategoryId(), user.getStringId(), user.getName(), mImageBytes)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // On success the text fields and picture are cleared, while the category
                        // and terms box keep their values for the next question.
                        mQuestion.setText("");
                        mCorrect.setText("");
                        mWrong1.setText("");
                        mWrong2.setText("");
                        mWrong3.setText("");
                        mImageBytes = null;
                        mImageView.setImageDrawable(null);
                        // The user is saved locally only when the reply contains a "user" object.
                        if (responseBody.optJSONObject("user") != null) {
                            QkGaeJsonHelper.saveUserRequest(WriteImageQuestionActivity.this, responseBody, dbHandler);
                        }
                    }
                });
    }
}
