/*
 * Draws a small red badge with white bold text centred in it, showing either a fixed one-character
 * label or the localized "new" string, chosen in init by the alternate flag. Every constructor
 * calls init once, and init builds the child TextView, sets this frame's background and adds the
 * text, so the badge's look is fixed at construction.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class NotificationView extends FrameLayout {

    /**
     * Read only inside init, so changing it later does not alter the badge; only the two-argument
     * constructor sets it, and the others leave it false.
     */
    public boolean alternate;

    public NotificationView(Context context) {
        super(context);
        init(context);
    }

    public NotificationView(Context context, boolean alternate) {
        super(context);
        // Must be assigned before init runs, because init picks the label and background from this
        // flag.
        this.alternate = alternate;
        init(context);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /** A rounded rectangle with red background and white bold caption text. */
    private void init(Context context) {
        TextView newText = new TextView(context);
        if(alternate) {
            final int METRIC_1DP = DpHelper.asIntPixels(4.0f, context);
            newText.setText(" 1 ");
            setBackgroundDrawable(new RoundedRectDrawable(0.4f, Color.RED, METRIC_1DP, true));
        }else{
            final int PADDING = DpHelper.asIntPixels(2.0f, context);
            newText.setText(String.format(Locale.ENGLISH, " %s ", context.getResources().getString(R.string.general_new)));
            setBackgroundDrawable(new QuestionCardFactory.RoundCornerDrawable(8, Color.RED));
        }

        int pixels = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_tiny);
        // The theme value is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled
        // again by density.
        newText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        newText.setTextColor(Color.WHITE);

        newText.setTypeface(FeoGraphicsHelper.getBoldFont(context));

        LayoutParams textParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centres the wrapped text inside the frame, so the background extends evenly around it.
        textParams.gravity = Gravity.CENTER;
        addView(newText, textParams);
    }
}
