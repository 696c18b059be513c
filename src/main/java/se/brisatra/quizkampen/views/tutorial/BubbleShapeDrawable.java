/*
 * Paints a white speech-bubble shape: a rounded rectangle with a tail pointing down from its
 * bottom edge. onBoundsChange builds the outline and draw fills it, so bounds must be set before
 * the first draw or there is no path to paint. getPadding reports the tail strip as bottom padding
 * so the host view keeps its content above the tail.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class BubbleShapeDrawable extends Drawable {
    private float radius;
    private int triangleHeight;
    private int triangleWidth;

    private Paint trianglePaint;
    private Path path;

    /**
     * Tail positions as fractions of the width: the tail base runs from x2 back to x1 along the
     * bottom edge, and the tip at x3 sits a little left of the base, so the tail leans left.
     */
    float x1 = 0.34f;
    float x2 = 0.44f;
    float x3 = 0.32f;

    public BubbleShapeDrawable(float radius, int triangleHeight) {
        this.radius = radius;
        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(Color.WHITE);

        this.triangleWidth = triangleHeight;
        this.triangleHeight = triangleHeight;
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        // Reserving triangleHeight at the bottom keeps the host's content inside the body and out
        // of the tail strip.
        padding.set(0,0,0, triangleHeight);
        return true;
    }


    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.width();
        // The body is the bounds minus the tail strip, so the corners and the tail base sit at
        // this height.
        int height = bounds.height() - triangleHeight;

        // The radius is a fraction of the width, then clamped to half the width and half the body
        // height. For example, width 400 and radius 0.15 give 60, but a body 100 high caps it at
        // 50.
        int r  = (int)(radius * width);
        int maxWidthRadius = width/2;
        int maxHeightRadius = height/2;

        int wr = Math.min(r, maxWidthRadius);
        int hr = Math.min(r, maxHeightRadius);
        r = Math.min(wr, hr);

        path = new Path();
        path.moveTo(r, 0);
        path.lineTo(width-r,0);
        path.quadTo(width-0,0,width-0,r);
        path.lineTo(width - 0,height-r);
        path.quadTo(width-0,height-0,width - r,height -0);
        // Leaves the bottom edge at 0.44 of the width, drops to the tip below the body, and
        // returns at 0.34 before finishing the bottom edge.
        path.lineTo(width * x2,height - 0);
        path.lineTo(width * x3,height + triangleHeight);
        path.lineTo(width * x1,height - 0);
        path.lineTo(r,height - 0);
        path.quadTo(0,height-0,0,height-r);
        path.lineTo(0,0+r);
        path.quadTo(0,0,0+r,0);
        path.close();
    }


    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, trianglePaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
