/*
 * Gives press feedback by shrinking the whole layout while it is touched and restoring it on
 * release or cancel.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;

public class ShrinkButton extends RelativeLayout
{
    private float scaleFactor;

    public ShrinkButton(Context context)
    {
        // Defaults to shrinking to 85% of normal size.
        this(context, 0.85f);
    }

    public ShrinkButton(Context context, float scaleFactor)
    {
        super(context);
        this.scaleFactor = scaleFactor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Scaling goes through the ViewHelper compatibility wrappers.
            ViewHelper.setScaleX(this, scaleFactor);
            ViewHelper.setScaleY(this, scaleFactor);

        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
        {
            ViewHelper.setScaleX(this, 1.0f);
            ViewHelper.setScaleY(this, 1.0f);
        }

        // The event is always passed on, so the layout's normal click handling still runs.
        return super.onTouchEvent(event);
    }
}
