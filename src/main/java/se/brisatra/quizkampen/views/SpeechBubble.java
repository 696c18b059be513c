/*
 * A custom view that draws nothing of its own yet; onDraw only defers to the base View.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class SpeechBubble extends View
{

	public SpeechBubble(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
}
