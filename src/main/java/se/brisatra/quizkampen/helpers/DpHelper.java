/*
 * Converts dp and sp values to whole pixels using the display metrics of the given context,
 * rounding to the nearest integer.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.util.TypedValue;

public class DpHelper
{
	public static int asIntPixels(float dp, Context context)
	{
		// At density 1.5, 10 dp becomes 15 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int dipsToIntPixels(float dp, Context context)
	{
		// Gives the same result as asIntPixels.
		return asIntPixels(dp, context);
	}

	public static int asIntPixelsFromSp(Context context, float sp)
	{
		// sp is also scaled by the user's font-size setting, so the result can differ from the dp
		// result for the same number.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
	}
}
