/*
 * Widens a checkbox's left and right compound padding on API levels below 17 by adding the view's
 * own side padding multiplied by display density; from API 17 on, the superclass values pass
 * through unchanged.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Adds the view padding, scaled by the display density, to the compound padding on API levels below 17.
 */
public class QkCheckBox extends CheckBox {

    public QkCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCompoundPaddingRight() {
        int rightPadding = super.getCompoundPaddingRight();
        int growRight = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            float scale = getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel: padding 7 at density 1.5
            // gives 10.5, plus 0.5 is 11.
            growRight = (int) (getPaddingRight() * scale + 0.5f);
        }

        return rightPadding + growRight;
    }

    @Override
    public int getCompoundPaddingLeft() {
        int leftPadding = super.getCompoundPaddingLeft();
        int growLeft = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            float scale = getResources().getDisplayMetrics().density;
            growLeft = (int) (getPaddingLeft() * scale + 0.5f);
        }

        return leftPadding + growLeft;
    }

}
