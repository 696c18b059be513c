/*
 * A text view that sets its text to the largest size that still fits its content area. Any change
 * that affects layout calls fit: typeface, line limits, view size, text or maximum size. fit
 * binary-searches sizes from 2 up to the maximum size or the content height, and tests each size
 * with a StaticLayout in onTestSize. It then applies the result in pixels and notifies the
 * listener if the size changed. The line limit is also kept here, so getMaxLines reports the value
 * set through these setters.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/*
 * TextView that shrinks its text to fit its bounds, optionally capped by a maximum size.
 */
public class FeoAutoFitTextView2 extends TextView {
	private static final int minSize = 2;
	private RectF bounds;
	/**
	 * Holds the last size from fit or forceTextSize, in pixels.
	 */
	public int calculatedTextSize;

	// these we get from parent class, but they are private :(
	private int maxLines = -1;
	private float mSpacingMult = 1.0f;
	private float mSpacingAdd = 0.0f;
	private TextPaint paint;
	private RectF tmpLayoutBounds;
	private int maxSize = -1;
	private TextSizeListener textSizeListener;

	public FeoAutoFitTextView2(Context context) {
		super(context);
		initialize();
	}

	public FeoAutoFitTextView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public FeoAutoFitTextView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * setTypeface runs fit while bounds is still null, and the null check in fit covers that.
	 * Fitting really starts once onSizeChanged fills in bounds.
	 */
	private void initialize() {
		setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
		bounds = new RectF();
		tmpLayoutBounds = new RectF();
		fit();
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
		fit();
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		this.maxLines = maxlines;
		fit();
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		if (singleLine) {
			maxLines = 1;
		} else {
			maxLines = -1;
		}
		fit();
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		maxLines = lines;
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			// bounds is the content area with its origin at 0,0. For example, 200x100 with 10 px
			// of padding on every side gives 180x80.
			bounds.right = w - getPaddingRight() - getPaddingLeft();
			bounds.bottom = h - getPaddingBottom() - getPaddingTop();
			fit();
		}
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		fit();
	}

	public void setMaxSize(int i) {
		this.maxSize = i;
		fit();
	}

	void fit() {
		if (bounds == null ||
				bounds.width() <= 0 ||
				bounds.height() <= 0 ||
				TextUtils.isEmpty(getText()))
			return;

		paint = new TextPaint(getPaint());

		// The upper end is exclusive. With no maximum and bounds 80 high, sizes 2 to 79 are tried;
		// setMaxSize(54) tries 2 to 53.
		int end = (maxSize == -1) ? (int) bounds.height() : maxSize;
		int size = binarySearch(minSize, end);
		calculatedTextSize = size;
		final int pstsize = (int) getTextSize();
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		// The listener fires only when the new size differs from the previous size truncated to an
		// int.
		if (null != textSizeListener && pstsize != size) {
			textSizeListener.textSizeChanged(size);
		}
	}

	/**
	 * Applies a size without searching and without telling the listener. The next call to fit
	 * overwrites it.
	 */
	public void forceTextSize(int size) {
		calculatedTextSize = size;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculatedTextSize);
	}

	// Performs binary search on interval [start, end)
	private int binarySearch(int start, int end) {
		// onTestSize never returns 0, so the loop ends only when lo passes hi. For 2..5 with sizes
		// up to 4 fitting: mid 3 fits, lo=4; mid 4 fits, lastBest=4, lo=5; mid 5 fails,
		// hi=lastBest=4; the result is 4. If even size 2 fails, the result is 1.
		int lastBest = start;
		int lo = start, hi = end - 1, mid;
		while (lo <= hi) {
			mid = lo + ((hi - lo) / 2);
			int midValCmp = onTestSize(mid);
			if (midValCmp < 0) {
				lastBest = lo;
				lo = mid + 1;
			} else if (midValCmp > 0) {
				lastBest = hi = mid - 1;
			} else {
				return mid;
			}
		}
		// make sure to return last best
		// this is what should always be returned
		return lastBest;
	}

	/* suggestedSize is in pixels; returns -1 if the text fits the bounds, 1 otherwise */
	public int onTestSize(int suggestedSize) {
		paint.setTextSize(suggestedSize);
		String text = getText().toString();
		// The text wraps at the content width, so line count and height decide most results.
		// Spacing is 1.0 and 0, matching the fields.
		StaticLayout layout = new StaticLayout(text, paint, (int) bounds.width(),
				Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
		// With a line limit, a layout with too many lines fails without its size being checked.
		if (getMaxLines() == -1 || layout.getLineCount() <= getMaxLines()) {
			tmpLayoutBounds.bottom = layout.getHeight();
			int lineWidth = -1;
			for (int i = 0; i < layout.getLineCount(); i++) {
				if (lineWidth < layout.getLineWidth(i))
					lineWidth = (int) layout.getLineWidth(i);
			}
			tmpLayoutBounds.right = lineWidth;
			tmpLayoutBounds.offsetTo(0, 0);

			// The widest line and the full height, placed at 0,0, must lie inside bounds for the
			// size to count as fitting.
			if (bounds.contains(tmpLayoutBounds))
				return -1;
		}
		return 1;
	}

	public void setTextSizeListener(TextSizeListener listener) {
		this.textSizeListener = listener;
	}

	public interface TextSizeListener {
		void textSizeChanged(int textSize);
	}
}
