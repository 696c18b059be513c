/*
 * Sets up a single-line bold, centred auto-fit text in the given colour with a black shadow. The
 * shadow's radius and offsets are kept in final fields and returned by the getters, so other code
 * can read back the exact values in use.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/* A game-mode title: bold auto-fit text in the mode's colour with a black drop shadow */
public class ModeSelectorTextView2 extends FeoAutoFitTextView2
{
	private final float shadowRadius;
	private final float shadowDx;
	private final float shadowDy;

	public ModeSelectorTextView2(Context context, int color)
	{
		super(context);
		// A 2 dp radius and a 1 dp downward offset, converted to pixels by DpHelper.asIntPixels;
		// there is no horizontal offset.
		shadowRadius = DpHelper.asIntPixels(2, context);
		shadowDx = 0;
		shadowDy = DpHelper.asIntPixels(1, context);
		setTypeface(FeoGraphicsHelper.getBoldFont(context));
		setGravity(Gravity.CENTER);
		setSingleLine();
		setTextColor(color);
		setShadowLayer(shadowRadius, shadowDx, shadowDy, Color.BLACK);
	}

	public float getBlackShadowRadius()
	{
		return shadowRadius;
	}

	public float getBlackShadowDx()
	{
		return shadowDx;
	}

	public float getBlackShadowDy()
	{
		return shadowDy;
	}
}
