/*
 * Empty spacer that always measures to width l plus r and height t plus b, ignoring the parent's
 * constraints.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.View;

public class QkPaddingView extends View {

    int l, t, r, b;

    public QkPaddingView(Context context, int l, int t, int r, int b) {
        super(context);
        this.l = l;
        this.t = t;
        this.r = r;
        this.b = b;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(l+r, b+t);
    }
}
