/*
 * Draws a pie chart in onDraw from each PieItem's mValue and mColor. Negative values count as
 * zero, and when the total is zero the chart is a plain light-gray disc. Slices go clockwise in
 * list order, each taking its share of 360 degrees. Outside the flat look it adds white separator
 * lines and a white rim.
 */
package se.brisatra.quizkampen.act.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

/*
 * A pie with one slice per item, sized by the item's share of the sum of all values, starting at twelve o'clock.
 * The classic look has a white rim and white lines between slices; the enterprise look is flat.
 */
public class PieChart extends View
{
	private final ArrayList<PieItem> items;
	private final boolean flat;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public PieChart(Context context, ArrayList<PieItem> items, boolean isEnterprise)
	{
		super(context);
		this.items = items;
		this.flat = isEnterprise;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The smaller padded side sets the size, so the pie stays circular inside the content
		// area.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0)
			return;
		// The rim is 3% of the size. For size 200 that gives rim 6 and r = 94; the rim circle is
		// drawn at radius 97 with width 6, so it covers 94 to 100 and stays inside the view.
		float rim = flat ? 0 : size * 0.03f;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float r = size / 2f - rim;
		oval.set(cx - r, cy - r, cx + r, cy + r);

		float total = 0;
		for (PieItem item : items)
			total += Math.max(0, item.mValue);

		paint.setStyle(Paint.Style.FILL);
		if (total <= 0)
		{
			paint.setColor(Color.LTGRAY);
			canvas.drawOval(oval, paint);
		}
		else
		{
			// Canvas angles start at three o'clock and run clockwise, so -90 puts the first
			// slice's edge at twelve.
			float start = -90;
			for (PieItem item : items)
			{
				float sweep = 360f * Math.max(0, item.mValue) / total;
				paint.setColor(item.mColor);
				canvas.drawArc(oval, start, sweep, true, paint);
				// A line is drawn at each slice's starting edge. It is skipped for empty slices
				// and for a slice that fills the whole pie, where it would cut a single full disc.
				if (!flat && sweep > 0 && sweep < 360)
				{
					paint.setColor(Color.WHITE);
					paint.setStrokeWidth(rim / 2);
					double a = Math.toRadians(start);
					canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), paint);
				}
				start += sweep;
			}
		}
		if (!flat)
		{
			// This switches the shared paint to STROKE; the next onDraw sets FILL again before
			// drawing any slice.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(rim);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(cx, cy, r + rim / 2, paint);
		}
	}
}
