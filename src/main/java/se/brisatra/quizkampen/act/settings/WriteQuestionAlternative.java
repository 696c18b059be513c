/*
 * A text field for one answer of the question form that hides its hint while focused and caps its
 * length. When the text reaches 30 characters it is cut to 29, the field is disabled and a dialog
 * explains the limit; dismissing the dialog enables it again.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.views.MultilineNoNewlineTextView;

public class WriteQuestionAlternative extends MultilineNoNewlineTextView implements
        TextWatcher {

    /**
     * Reaching this length triggers truncation to one character less, so at most 29 characters
     * stay in the field.
     */
    private static final int MAX_LENGTH_ALTERNATIVE = 30;
    private String hintString;

    public WriteQuestionAlternative(Context context) {
        super(context);
        initHint();
    }

    public WriteQuestionAlternative(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHint();
    }

    public WriteQuestionAlternative(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHint();
    }

    private void initHint() {
        setTextWatcher();
        // The hint set at construction is kept so that losing focus can restore it after it was
        // cleared on focus.
        hintString = (String) getHint();
    }

    private void setTextWatcher() {
        addTextChangedListener(this);
        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setHint("");
                } else {
                    setHint(hintString);
                }
            }
        });

    }

    public void setSelectionAtEnd() {
        setSelection(getText().length());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The isEnabled check stops a second dialog while one is showing, and the setText below
        // re-enters this method with 29 characters, which no longer matches. Pasting 35 characters
        // keeps the first 29.
        if (s.length() >= MAX_LENGTH_ALTERNATIVE && isEnabled()) {
            setText(s.subSequence(0, MAX_LENGTH_ALTERNATIVE - 1));
            setEnabled(false);
            setSelectionAtEnd();
            Context context = getContext();
            final CustomDialog dialog = new CustomDialog.Builder(context)
                    .withTitle(R.string.write_too_long_title)
                    .withText(R.string.write_alternative_too_long_mess)
                    .addButton(CustomDialog.Builder.ACTION_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(@NonNull View v) {
                            setSelectionAtEnd();
                        }
                    }, true, true)
                    .setDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            setEnabled(true);
                        }
                    }).build();
            // When the context is an Activity, show is posted through runOnUiThread.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            } else {
                dialog.show();
            }
        }
    }
}
