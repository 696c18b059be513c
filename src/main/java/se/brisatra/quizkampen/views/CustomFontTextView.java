/*
 * A text view that reads a font name and three style flags from its XML attributes. The font is
 * loaded from the "fonts/" assets folder through a static cache shared by all instances, keyed by
 * asset path. Only the first style flag that is true gets applied.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class CustomFontTextView extends TextView {
	private static final HashMap<String, Typeface> map = new HashMap<>();

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Skipped in the layout editor preview, so no asset loading or styling happens there.
		if (!isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
			// Attributes are read by position in the styleable array: index 4 is the font name,
			// and indices 0 to 2 are the style flags, each defaulting to false.
			String fontName = a.getString(4);
			boolean miguelStyle1 = a.getBoolean(0, false);
			boolean miguelStyle2 = a.getBoolean(1, false);
			boolean miguelStyle3 = a.getBoolean(2, false);
			a.recycle();
			if (fontName != null) {
				Typeface myTypeface = getTypeface("fonts/" + fontName, context);
				setTypeface(myTypeface);
			}
			if(miguelStyle1){
				FeoGraphicsHelper.addMiguelStyle1(this);
			}
			else if(miguelStyle2){
				FeoGraphicsHelper.addMiguelStyle2(this);
			}
			else if(miguelStyle3){
				FeoGraphicsHelper.addMiguelStyle3(this);
			}
		}
	}

	public static Typeface getTypeface(String name, Context context) {
		// Lookup and insert happen under one lock, so each asset path is loaded at most once per
		// process, even with callers on several threads.
		synchronized (map) {
			Typeface typeface = map.get(name);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), name);
				map.put(name, typeface);
			}
			return typeface;
		}
	}
}
