/*
 * Draws a list section header as a FrameLayout whose centered caption carries a themed highlight
 * background, with optional controls pinned to the right edge. checkBg compares the stored
 * background setting with the last one applied and repaints through setBg only when it changed, so
 * it can run on every redraw. setEditMode adds a text toggle whose mode, 0 or 1, is kept as a tag
 * on that view and flipped on each tap, updating its label and reporting the new mode to a
 * ToggleEditModeClick listener.
 */
package se.brisatra.quizkampen.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class QkHeaderView extends FrameLayout {

    public final TextView textView;
    /**
     * -1 means no background applied yet, so the first checkBg call paints the caption unless the
     * stored setting is itself -1.
     */
    private int oldBgColor = -1;
    private TextView editTextView;
    private ToggleEditModeClick toggleEditModeClickListener;
    private String toggleEditUntoggledText;
    private String toggleEditToggledText;
    private boolean inactive;

    private final View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener is attached only in setEditMode, so editTextView exists here, and the
            // tag was stored as an Integer by setToggleEditMode.
            int oldMode = (Integer) editTextView.getTag(R.id.TAG_MODE);
            int newMode = (oldMode == 0) ? 1 : 0;
            setToggleEditMode(newMode);
        }
    };

    public QkHeaderView(Context context, int textId, int topPadding) {
        this(context, context.getResources().getString(textId), topPadding, false);
    }

    public QkHeaderView(Context context, int textId, int topPadding, boolean inactive) {
        this(context, context.getResources().getString(textId), topPadding, inactive);
    }

    public QkHeaderView(Context context, String text, int topPadding) {
        this(context, text, topPadding, false);
    }
    public QkHeaderView(Context context, String text, int topPadding, boolean inactive) {
        super(context);

        setPadding(0, topPadding, 0, 0);

        textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        FeoGraphicsHelper.addGameCellStyle1(textView);

        textView.setGravity(Gravity.CENTER);
        // Default toggle labels, replaceable through the two setters at the end of the class.
        toggleEditUntoggledText = context.getString(R.string.general_edit);
        toggleEditToggledText = context.getString(R.string.general_cancel);

        int padding = (int) getContext().getResources().getDimension(R.dimen.qk_side_margin);
        textView.setPadding(padding, padding, padding, padding);

        int fontSize = FeoGraphicsHelper.getStyledAttributePixelSize(
                context, R.attr.font_size_medium);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        textView.setText(text);

        this.inactive = inactive;

        addView(textView, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void checkBg() {
        // getContext() is cast to Activity, so a view built from another kind of Context throws
        // ClassCastException here.
        int bgInt = QkSettingsHelper.getBackgroundInt((Activity) getContext());
        if (oldBgColor != bgInt)
            setBg();
        // Recorded after the repaint so a later call with the same setting skips setBg.
        oldBgColor = bgInt;
    }

    public void setBg() {
        int color;

        // The inactive flag is fixed at construction and picks which cell color tints the caption;
        // the mask drawable is applied to the text view only, not the whole header.
        if (inactive)
            color = QkBackgroundActivity.getInactiveCellColor((Activity)getContext());
        else
            color = QkBackgroundActivity.getActiveCellColor((Activity)getContext());

        // Create a higlight bg
        Drawable d = FeoGraphicsHelper.getMaskDrawable(
                getContext(), R.drawable.cell_header_generic_alpha, R.drawable.cell_header_generic, color);

        textView.setBackgroundDrawable(d);
    }


    /**
     * Each call adds another icon, so calling it twice stacks two buttons at the right center.
     */
    public void setClearButton(View.OnClickListener clearClickListener) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.gametable_empty_finished_games);
        int padding = DpHelper.dipsToIntPixels(4, getContext());
        imageView.setPadding(padding, padding, padding, padding);
        String desc = getContext().getResources().getString(R.string.clear_finished_games_desc);
        imageView.setContentDescription(desc);
        imageView.setOnClickListener(clearClickListener);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        addView(imageView, layoutParams);
    }

    /**
     * The listener is stored before setToggleEditMode(0) runs because that call reports mode 0 to
     * it at once, so it fires during setup before any tap. Calling this again adds a second toggle
     * and replaces the listener.
     */
    public void setEditMode(ToggleEditModeClick toggleEditModeClickListener) {
        this.toggleEditModeClickListener = toggleEditModeClickListener;
        editTextView = new TextView(getContext());
        int padding = DpHelper.dipsToIntPixels(10, getContext());
        int paddingTopBot = DpHelper.dipsToIntPixels(8, getContext());
        editTextView.setPadding(padding, paddingTopBot, padding, paddingTopBot);
        editTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));

        int fontSize = FeoGraphicsHelper.getStyledAttributePixelSize(
                getContext(), R.attr.font_size_medium);
        editTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        FeoGraphicsHelper.addMiguelStyle1(editTextView);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        editTextView.setOnClickListener(editClickListener);
        setToggleEditMode(0);
        addView(editTextView, layoutParams);
    }

    private void setToggleEditMode(int newMode) {
        editTextView.setTag(R.id.TAG_MODE, newMode);
        if (newMode == 0)
            editTextView.setText(toggleEditUntoggledText);
        else
            editTextView.setText(toggleEditToggledText);
        toggleEditModeClickListener.onToggleButtonClick(newMode);
    }

    /**
     * Changes only the label used at the next mode change; the text already shown stays until
     * then.
     */
    public void setToggleEditUntoggledText(String toggleEditUntoggledText) {
        this.toggleEditUntoggledText = toggleEditUntoggledText;
    }

    public void setToggleEditToggledText(String toggleEditToggledText) {
        this.toggleEditToggledText = toggleEditToggledText;
    }

}
