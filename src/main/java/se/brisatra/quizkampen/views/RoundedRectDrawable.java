/*
 * Draws either a rounded rectangle, whose corner size is a fraction of its height, or a circle
 * inscribed in its bounds, filled with one colour and reporting uniform padding. The shape is
 * rebuilt on every bounds change and then just painted in draw.
 */
package se.brisatra.quizkampen.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class RoundedRectDrawable extends Drawable
{
    Paint trianglePaint;

    private float radius;
    private int padding;

    private float circleRadius;
    private boolean circle;
    private Path path;

    public RoundedRectDrawable(float radius, int color, int padding, boolean circle)
    {
        this.radius = radius;
        this.padding = padding;
        this.circle = circle;

        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(color);
    }

    @Override
    public boolean getPadding(@NonNull Rect padding)
    {
        // Reports the same padding on all four sides, so a view using this as its background gets
        // that padding.
        padding.set(this.padding, this.padding, this.padding, this.padding);
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);

        int width = bounds.width();
        int height = bounds.height();

        // The circle radius is half the shorter side, e.g. 80×50 bounds give 25; it is left
        // unchanged for empty bounds.
        if (width > 0 && height > 0)
        {
            if (width < height)
            {
                circleRadius = width/2f;
            } else {
                circleRadius = height/2f;
            }

        }

        // radius is a fraction of the height, e.g. height 40 with 0.5 gives r = 20 and fully
        // rounded ends.
        int r = (int)(height * radius);

        path = new Path();

        // Straight edges joined by quadratic curves whose control points are the rectangle's
        // corners.
        path.moveTo(r, 0);

        path.lineTo(width - r, 0);
        path.quadTo(width,0,width,r);

        path.lineTo(width,height-r);
        path.quadTo(width,height,width-r,height);

        path.lineTo(r,height);
        path.quadTo(0,height,0,height-r);

        path.lineTo(0,r);
        path.quadTo(0,0,r,0);

        path.close();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // In circle mode the circle is centred on the bounds; otherwise the path from
        // onBoundsChange is filled.
        if (circle)
            canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), circleRadius, trianglePaint);
        else
            canvas.drawPath(path, trianglePaint);
    }

    @Override
    public void setAlpha(int alpha)
    {

    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {

    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }
}
