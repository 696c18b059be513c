/*
 * Builds a one-row header: an icon on the left followed by a centered, styled caption, laid out
 * horizontally below a gap of topPadding pixels. The text and image views are public and final so
 * callers can adjust them after construction.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class QkCqmHeaderView extends LinearLayout {

    public final TextView textView;
    public final ImageView imageView;

    public QkCqmHeaderView(Context context, String text, int image, int topPadding) {
        super(context);

        setPadding(0, topPadding, 0, 0);

        textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        FeoGraphicsHelper.addGameCellStyle1(textView);

        textView.setGravity(Gravity.CENTER);
        int padding = (int) getContext().getResources().getDimension(R.dimen.qk_side_margin);
        textView.setPadding(padding, padding, padding, padding);

        // The attribute is already resolved to pixels, so it is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time.
        float fontSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_huge);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        textView.setText(text);

        imageView = new ImageView(context);
        imageView.setImageResource(image);

        LayoutParams lp = new LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the image is centered vertically, so an icon shorter than the padded caption sits
        // at its middle instead of at the top.
        lp.gravity = Gravity.CENTER_VERTICAL;

        setOrientation(HORIZONTAL);
        addView(imageView, lp);
        addView(textView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    }
}
