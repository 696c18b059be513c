/*
 * Draws a bitmap through a clamped BitmapShader into a rounded rectangle inset from the bounds by
 * the margin. The shader's matrix is rebuilt on each bounds change, so the whole bitmap stretches
 * to fill the inset rectangle.
 */
package se.brisatra.quizkampen.act.game;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/* A bitmap drawn inside a rounded rectangle, inset by a margin */
public class QkRoundedDrawable extends Drawable
{
	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final BitmapShader shader;
	private final RectF rect = new RectF();
	private final int cornerRadius;
	private final int margin;

	public QkRoundedDrawable(Bitmap bitmap, int cornerRadius, int margin)
	{
		this.bitmap = bitmap;
		this.cornerRadius = cornerRadius;
		this.margin = margin;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		// E.g. bounds 0,0,100,100 with a margin of 5 give the rectangle 5,5,95,95. The rectangle
		// stays empty until bounds are first set.
		rect.set(bounds.left + margin, bounds.top + margin, bounds.right - margin, bounds.bottom - margin);
		Matrix m = new Matrix();
		// FILL scales each axis on its own, so the aspect ratio is not kept; e.g. a 200x100 bitmap
		// drawn into a 90x90 rectangle is scaled by 0.45 across and 0.9 down.
		m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
		shader.setLocalMatrix(m);
	}

	@Override
	public void draw(Canvas canvas)
	{
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight()
	{
		return bitmap.getHeight();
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
		// Reported as translucent because the rounded corners and the margin leave pixels
		// uncovered.
		return PixelFormat.TRANSLUCENT;
	}
}
