/*
 * A text view that fits its text to its size and acts as a button, drawing less text while it is
 * pressed. Styling, background, gravity and extra padding are applied on the first attach to a
 * window, because they need resources and must not pile up. Touch events shrink the text on press
 * and restore it on release, on cancel, or when the finger moves outside the view. Every event
 * still goes on to the base class. When disabled, the button is drawn at half opacity on API 11
 * and above.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * An auto-fitting button whose text shrinks while pressed.
 */
public class AutoFitButton extends FeoAutoFitTextView2 {
	private final static float PRESSED_PADDING_FACTOR = 0.9f;
	/**
	 * This is -1 until the first press, when setTextSizePressed stores the size to restore later.
	 */
	private float mRegularTextSize = -1;
	/**
	 * onAttachedToWindow can run many times. This flag limits init to the first run, so the
	 * padding in initTextSize is added only once.
	 */
	private boolean mInitialized = false;

	public AutoFitButton(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoFitButton(@NonNull Context context) {
		this(context, null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mInitialized) {
			mInitialized = true;
			init(getContext());
		}
	}

	private void init(@NonNull Context context) {
		setTextColor(Color.WHITE);
		FeoGraphicsHelper.addBlueStyle(this);
		setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
		setBackgroundResource(R.drawable.generic_button_selector);
		setGravity(Gravity.CENTER);
		setClickable(true);
		Resources res = context.getResources();
		int leftrightpadding = (int)res.getDimension(R.dimen.qk_side_margin);
		int topbottompadding = (int)res.getDimension(R.dimen.qk_autofitbutton_top_padding);
		initTextSize(leftrightpadding, topbottompadding);
	}

	/**
	 * Compares raw screen coordinates with the view's on-screen rectangle; points on the edges
	 * count as inside.
	 */
	private boolean isHit(int x, int y){
		int[] location = new int[2];
		this.getLocationOnScreen(location);
		int locationX = location[0];
		int locationY = location[1];
		int viewWidth = this.getWidth();
		int viewHeight = this.getHeight();
		return x >= locationX && x <= locationX + viewWidth &&
				y >= locationY && y <= locationY + viewHeight;
	}
	/**
	 * The padding is added on top of the existing padding, not put in its place.
	 */
	private void initTextSize(int leftrightpadding, int topbottompadding){
		setPadding(getPaddingLeft()+leftrightpadding,
				   getPaddingTop()+topbottompadding,
				   getPaddingRight()+leftrightpadding,
				   getPaddingBottom()+topbottompadding);
	}

	private void setTextSizePressed(){
		// The current size is saved before shrinking; for example, 40 px becomes 36 px, and
		// setTextSizeIdle later puts back 40.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (mRegularTextSize = getTextSize())*PRESSED_PADDING_FACTOR);
	}

	private void setTextSizeIdle(){
		setTextSize(TypedValue.COMPLEX_UNIT_PX, mRegularTextSize);
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				setTextSizePressed();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				setTextSizeIdle();
				break;
			case MotionEvent.ACTION_MOVE:
				// A move inside the view keeps the pressed size. Any move outside restores the
				// idle size, even if the press goes on.
				if(isHit((int)event.getRawX(), (int)event.getRawY())){
					break;
				}
				setTextSizeIdle();
				break;
		}

		// The base class always gets the event, so normal click and press-state handling still
		// happens.
		return super.onTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		float alpha = enabled ? 1.0f : 0.5f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setAlpha(alpha);
		}
	}
}
