/*
 * View helpers that pick the right background setter for the API level and detach a view from its
 * parent.
 */
package se.brisatra.quizkampen.helpers;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewHelper
{
	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View view, Drawable drawable)
	{
		// setBackground exists from API 16, so older devices take the deprecated
		// setBackgroundDrawable, which the annotation allows.
		if (Build.VERSION.SDK_INT >= 16)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}

	public static void removeFromParent(View view)
	{
		// A null view, or one not inside a ViewGroup, is left as it is.
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}
}
