/*
 * Builds a four-by-three grid of buttons from a twelve-character key string into the host's view
 * and sends each press to one listener. Digits go to onNumberPress and the other visible key to
 * onDeleteKeyPress. The blank slot is kept invisible rather than removed, so 0 stays in the middle
 * column. destroy empties the view and drops the listener.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/*
 * The PIN keypad: digit keys and a delete key built into the host's keyboard view. The registered fields take
 * focus but never open the system keyboard.
 */
public class PinInputKeyboard
{
	public interface OnActionKeyListener
	{
		void onDeleteKeyPress();

		void onNumberPress(char number);
	}

	/**
	 * Read row by row, three keys per row: 123, 456, 789, then a blank, 0 and the delete sign;
	 * index r*3+c picks each key.
	 */
	private static final String KEYS = "123456789 0\u232B";

	private ViewGroup keyboardView;
	private OnActionKeyListener listener;

	public PinInputKeyboard(Activity host, int keyboardViewId)
	{
		keyboardView = (ViewGroup) host.findViewById(keyboardViewId);
		// Keeps the system keyboard hidden for the whole window.
		host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		LinearLayout rows = new LinearLayout(host);
		rows.setOrientation(LinearLayout.VERTICAL);
		for (int r = 0; r < 4; r++)
		{
			LinearLayout row = new LinearLayout(host);
			for (int c = 0; c < 3; c++)
			{
				final char key = KEYS.charAt(r * 3 + c);
				Button button = new Button(host);
				button.setText(String.valueOf(key));
				button.setVisibility(key == ' ' ? View.INVISIBLE : View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Presses before a listener is set, or after destroy, are ignored.
						if (listener == null)
							return;
						if (Character.isDigit(key))
							listener.onNumberPress(key);
						else
							listener.onDeleteKeyPress();
					}
				});
				// A width of 0 with weight 1 splits each row into three equal columns.
				row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		keyboardView.addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionKeyListener(OnActionKeyListener listener)
	{
		this.listener = listener;
	}

	/* The field keeps its cursor and focus but shows no system keyboard */
	public void registerInputSource(EditText input)
	{
		// setShowSoftInputOnFocus exists from API 21 on; older versions clear the input type
		// instead, which also stops the system keyboard from opening.
		if (Build.VERSION.SDK_INT >= 21)
			input.setShowSoftInputOnFocus(false);
		else
			input.setRawInputType(InputType.TYPE_NULL);
	}

	public void destroy()
	{
		if (keyboardView != null)
			keyboardView.removeAllViews();
		// The host view is released, so a destroyed instance cannot be used again; a new one has
		// to be built.
		keyboardView = null;
		listener = null;
	}
}
