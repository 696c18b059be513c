/*
 * Classifies a touch on a view from its down and up points alone. The horizontal axis wins when
 * its travel reaches the minimum distance and is at least the vertical travel. Otherwise the
 * vertical axis is tried, and anything shorter counts as a click. The matching SwipeInterface
 * callback receives the view.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/*
 * Turns a touch on a view into a swipe (left/right/up/down) or a plain click for a SwipeInterface.
 */
public class ActivitySwipeDetector implements View.OnTouchListener
{
	private final SwipeInterface activity;
	private final int minDistance;
	private float downX, downY;

	public ActivitySwipeDetector(SwipeInterface activity, Context context)
	{
		this.activity = activity;
		// Three times the platform touch slop, in pixels; e.g. a slop of 8 px means a swipe needs
		// 24 px of travel.
		this.minDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				// The down event must be consumed, or the up event never reaches this listener.
				return true;
			case MotionEvent.ACTION_UP:
				float dx = event.getX() - downX, dy = event.getY() - downY;
				if (Math.abs(dx) >= minDistance && Math.abs(dx) >= Math.abs(dy))
				{
					if (dx > 0)
						activity.left2right(v);
					else
						activity.right2left(v);
				}
				else if (Math.abs(dy) >= minDistance)
				{
					if (dy > 0)
						activity.top2bottom(v);
					else
						activity.bottom2top(v);
				}
				else
				{
					activity.normalClick(v);
				}
				return true;
		}
		// Moves, cancels and other actions are not consumed, so a cancelled gesture fires no
		// callback.
		return false;
	}
}
