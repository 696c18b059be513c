/*
 * Every constructor runs init. init sets a plain text input type, turns off horizontal scrolling
 * and lifts the line limit so the text wraps, and appends a filter that turns newlines into
 * spaces. onCreateInputConnection clears the no-enter-action flag after the superclass fills in
 * the editor info.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/*
 * An EditText that wraps its text over several lines but takes no line breaks: the IME shows "Done", and typed or
 * pasted newlines become spaces.
 */
public class MultilineNoNewlineTextView extends EditText
{
	public MultilineNoNewlineTextView(Context context)
	{
		super(context);
		init();
	}

	public MultilineNoNewlineTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MultilineNoNewlineTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		setHorizontallyScrolling(false);
		setMaxLines(Integer.MAX_VALUE);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The new filter is appended rather than set alone, so filters already present, such as a
		// length limit from XML, keep working.
		InputFilter[] old = getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// Returns null, which keeps the input unchanged, when there is no newline;
				// otherwise it returns the whole inserted range with each newline replaced, so
				// "a\nb" becomes "a b", as a plain String without spans.
				for (int i = start; i < end; i++)
					if (source.charAt(i) == '\n')
						return source.subSequence(start, end).toString().replace('\n', ' ');
				return null;
			}
		};
		setFilters(filters);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		// Clearing IME_FLAG_NO_ENTER_ACTION, whatever the superclass set, lets the keyboard offer
		// the IME_ACTION_DONE set in init on its enter key.
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return ic;
	}
}
