/*
 * Paints the same white rounded speech-bubble body as the single-path bubble, but keeps the
 * downward tail as a second path with its own paint so the tail can fade on its own.
 * onBoundsChange builds both paths, draw fills the body and then the tail, and fadeTriangle
 * changes only the tail paint's alpha before requesting a redraw. Bounds must be set before the
 * first draw, because both paths are created there. getPadding reserves the tail strip below the
 * content.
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

public class BubbleShapeDrawable2 extends Drawable {
    private float radius;
    private int triangleHeight;
    private int triangleWidth;

    private Paint trianglePaint;
    /**
     * Paint used only for the tail, so that changing its alpha leaves the body fully opaque.
     */
    private Paint trianglePaint2;
    private Path path;
    private Path path2;

    private boolean fadingOut = false;

    public BubbleShapeDrawable2(float radius, int triangleHeight) {
        this.radius = radius;
        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(Color.WHITE);

        trianglePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint2.setColor(Color.WHITE);

        this.triangleHeight = triangleHeight;
        // The tail is as wide as it is tall, so its base spans triangleHeight pixels centred on
        // the bubble.
        triangleWidth = triangleHeight;
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        padding.set(0,0,0, triangleHeight);
        return true;
    }


    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.width();
        int height = bounds.height() - triangleHeight;

        // Here the radius is a fraction of the body height rather than the width. For example, a
        // body 200 high with radius 0.15 gives 30, which is then clamped to half the width and
        // half the height.
        int r  = (int)(height * radius);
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
        // The bottom edge runs straight across with no tail; the tail is built as its own path
        // below.
        path.lineTo(r,height - 0);
        path.quadTo(0,height-0,0,height-r);
        path.lineTo(0,0+r);
        path.quadTo(0,0,0+r,0);
        path.close();

        // Separate triangle so it can be faded independently of the bubble body
        path2 = new Path();
        // Centred tail: with width 400 and a tail width of 40, the base runs from x 180 to 220 on
        // the body's bottom edge, and the tip sits at x 200, triangleHeight lower.
        path2.moveTo(width/2 -  triangleWidth/2, height);
        path2.lineTo(width/2, height+triangleHeight);
        path2.lineTo(width/2 + triangleWidth/2, height);
        path2.close();
    }

    public void fadeTriangle(float value) {
        // Maps a 0 to 1 fade value to a paint alpha, for example 0.5 becomes 127 after truncation.
        int alpha = (int) (255f * value);
        trianglePaint2.setAlpha(alpha);
        // Asks the drawable's callback to redraw, so the new tail alpha appears without a bounds
        // change.
        this.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, trianglePaint);
        // The tail is drawn after the body, so it is painted over the body's bottom edge where the
        // two meet.
        canvas.drawPath(path2, trianglePaint2);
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
