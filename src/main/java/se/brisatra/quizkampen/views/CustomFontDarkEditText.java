/*
 * An edit text with a dark rounded-corner background and the regular app font, both applied by
 * init from each constructor.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class CustomFontDarkEditText extends EditText {
	public CustomFontDarkEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomFontDarkEditText(Context context) {
		super(context);
		init();
	}

	/**
	 * This runs after the base constructor, so it replaces any background or typeface given in
	 * XML.
	 */
	private void init() {
		setBackgroundResource(R.drawable.dark_edittext_rounded_corners);
		setTypeface(FeoGraphicsHelper.getRegularFont(getContext()));
	}
}
