/*
 * Holds one view so that detaching it from its parent can be deferred as a Runnable.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.view.View;
import android.view.ViewGroup;

/* Removes a view from its parent */
public class RemoveViewRunnable implements Runnable
{
	private final View view;

	public RemoveViewRunnable(View view)
	{
		this.view = view;
	}

	@Override
	public void run()
	{
		// The instanceof check also skips a null parent, so running again after removal does
		// nothing.
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}
}
