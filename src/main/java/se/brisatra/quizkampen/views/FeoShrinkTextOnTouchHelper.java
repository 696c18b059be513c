package se.brisatra.quizkampen.views;

import android.view.MotionEvent;
import android.view.View;

/*
 * Shrinks a button's text while it is pressed. Never consumes the touch, so the button's click still fires.
 */
public class FeoShrinkTextOnTouchHelper
{
	private final FeoShrinkTouchListner listener;
	private boolean pressed;

	public FeoShrinkTextOnTouchHelper()
	{
		this(null);
	}

	public FeoShrinkTextOnTouchHelper(FeoShrinkTouchListner listener)
	{
		this.listener = listener;
	}

	/* slopX/slopY widen the area the finger may move in before the press counts as left */
	public boolean handleTouch(View button, FeoAutoFitTextView2 text, MotionEvent e, int pressedSize, int normalSize, int slopX, int slopY)
	{
		switch (e.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				setPressed(text, true, pressedSize);
				break;
			case MotionEvent.ACTION_MOVE:
				float x = e.getX(), y = e.getY();
				if (pressed && (x < -slopX || y < -slopY || x > button.getWidth() + slopX || y > button.getHeight() + slopY))
					setPressed(text, false, normalSize);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pressed)
					setPressed(text, false, normalSize);
				break;
		}
		return false;
	}

	private void setPressed(FeoAutoFitTextView2 text, boolean pressed, int size)
	{
		this.pressed = pressed;
		text.forceTextSize(size);
		if (listener != null)
		{
			if (pressed)
				listener.pressedState();
			else
				listener.normalState();
		}
	}
}
