/*
 * A Drawable that paints a rounded rectangle over its bounds with a vertical gradient.
 * onBoundsChange prepares the rectangle and the shader, and draw only paints them.
 */
package se.brisatra.quizkampen.adapters;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/* A rounded rectangle filled with a top-to-bottom gradient from startColor to endColor */
public class QuestionCardDrawable extends Drawable
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final int radius;
	private final int startColor;
	private final int endColor;

	public QuestionCardDrawable(int radius, int startColor, int endColor)
	{
		this.radius = radius;
		this.startColor = startColor;
		this.endColor = endColor;
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		rect.set(bounds);
		// The gradient is rebuilt whenever the bounds change because its coordinates are absolute.
		// With x fixed at 0 the colors change only vertically, and CLAMP holds the end colors
		// beyond the bounds.
		paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, startColor, endColor, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas)
	{
		// This uses the rectangle from onBoundsChange, so before bounds are set it draws an empty
		// rectangle.
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		// Reported as translucent because the rounded corners leave pixels uncovered and setAlpha
		// can lower the opacity.
		return PixelFormat.TRANSLUCENT;
	}
}
