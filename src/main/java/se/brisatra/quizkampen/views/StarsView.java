/*
 * Draws a row of N_STARS star drawables showing a value from 0 to N_STARS, with a partly filled
 * star for a fractional value, and lets the user pick a whole number of stars by touch.
 * onSizeChanged scales the row to fit the view while keeping its aspect ratio, and stores the star
 * width, gap and left offset that onDraw and onTouchEvent both use. The value lives in
 * mCurrentActive: setStars clamps it, touches set it, and the listener gets it when a finger lifts
 * inside the row.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import se.brisatra.quizkampen.act.game.AnimationDirection;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;

/**
 View to show stars in.
 Will create N_STARS stars active/inactive, a fractional value partially fills one star.
 */

public class StarsView extends View
{
	/**
	 * Full ClipDrawable level: 10000 shows the whole drawable, 5000 its left half.
	 */
	private final static int MAX_LEVEL = 10000;
	/**
	 * Static and not final, so the count is shared by every StarsView and read in measuring,
	 * sizing, touch and drawing.
	 */
	public static int        N_STARS   = 5;

	private Drawable      mStarsActive;
	/**
	 * Wraps the same active drawable, so a partial star is the inactive star with the left part of
	 * the active star drawn over it.
	 */
	private ClipDrawable  mStarsActiveClipped;
	private Drawable      mStarsInactive;
	private int           mStarWidth;
	private int           mStarHeight;
	private StarClickListener mStarClickListener;
	private float         mCurrentActive = 0;
	private int           mStarsWidth;
	private int           mStarsHeight;
	/**
	 * Row offset inside the view, subtracted from touch x and used as the first star's left edge.
	 */
	private int           mLeft;
	private int           mStarsPadding;
	private int           mBaseStarsPadding;
	private boolean       mCenter  = true;

	public StarsView(Context context, StarClickListener starClickListener)
	{
		super(context);
		mStarsActive = context.getResources().getDrawable(R.drawable.review_star_active);
		mStarsInactive = context.getResources().getDrawable(R.drawable.review_star_inactive);
		mStarClickListener = starClickListener;
		mBaseStarsPadding = DpHelper.dipsToIntPixels(10, context);
		mStarsPadding = mBaseStarsPadding;

		// Clipped from the left, horizontally, to draw a partially filled star
		mStarsActiveClipped = new ClipDrawable(mStarsActive, Gravity.LEFT, ClipDrawable.HORIZONTAL);
	}

	public void setCenter(boolean center)
	{
		mCenter = center;
	}

	/**
	 * Each star's intrinsic width plus one base gap, times the star count: 40 px stars, a 10 px
	 * gap and 5 stars give 5 * 50 = 250.
	 */
	public int getDesiredWidth()
	{
		int drawableWidth = mStarsActive.getIntrinsicWidth() + mBaseStarsPadding;
		return N_STARS * drawableWidth;
	}

	public int getDesiredHeight()
	{
		return mStarsActive.getIntrinsicHeight() * 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int desiredWidth  = getDesiredWidth();
		int desiredHeight = getDesiredHeight();

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// EXACTLY takes the parent's size, AT_MOST caps the desired size by it, and any other mode
		// uses the desired size.
		int width;
		int height;

		//Measure Width
		if(widthMode == MeasureSpec.EXACTLY) width  = widthSize;
		else if (widthMode == MeasureSpec.AT_MOST) width = Math.min(desiredWidth, widthSize);
		else width = desiredWidth;

		//Measure Height
		if(heightMode == MeasureSpec.EXACTLY) height  = heightSize;
		else if (heightMode == MeasureSpec.AT_MOST) height = Math.min(desiredHeight, heightSize);
		else height = desiredHeight;

		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mStarClickListener != null)
		{
			float x = event.getX();
			float y = event.getY();

			//Reset offset
			x -= mLeft;

			boolean res = false;
			if (x >= 0 && x <= mStarsWidth && y >= 0 && y <= mStarsHeight)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_UP:
						// With 40 px stars and 10 px gaps, x = 120 gives 120 / 50 = 2.4, truncated
						// to 2, plus 1 = 3 stars; setStars clamps anything past the last star.
						int curr = (int) ( x / (mStarWidth+mStarsPadding) ) + 1;
						setStars(curr);
						if ( event.getAction() == MotionEvent.ACTION_UP)
						{
							mStarClickListener.onStarClick(mCurrentActive);
						}
						break;
				}
				res = true;
			}
			else
			{
				// A touch outside the row clears the value without telling the listener and is not
				// consumed.
				mCurrentActive = 0;
				invalidate();
			}
			return res;
		}
		return false;
	}

	/**
	 * Clamps to 0..N_STARS, so with five stars 7 becomes 5 and -1 becomes 0; fractions are kept
	 * for partial drawing.
	 */
	public void setStars(float curr)
	{
		mCurrentActive = curr;
		mCurrentActive = Math.min(mCurrentActive, N_STARS);
		mCurrentActive = Math.max(mCurrentActive, 0);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		mStarsWidth = getDesiredWidth();
		mStarsHeight = getDesiredHeight();

		// A 250 by 40 row in a 500 by 40 view: 12.5 > 6.25, so height limits and scale = 40 / 40 =
		// 1.
		float real = ((float) mStarsWidth)/((float) mStarsHeight);
		float curr = ((float) w)/((float) h);

		//if more width time to scale by height to avoid getting clipping on width
		float scale = ((curr > real) ? ((float) h) / ((float) mStarsHeight) :
				                               ((float) w)/ ((float) mStarsWidth) );
		mStarsHeight *= scale;
		mStarsWidth *= scale;
		mStarsPadding = (int) (mBaseStarsPadding * scale);

		// The row holds N_STARS stars and N_STARS - 1 gaps, so that 250 px row gives (250 - 40) /
		// 5 = 42 px stars, and centring gives mLeft = (500 - 250) / 2 = 125.
		mStarWidth = (mStarsWidth - (mStarsPadding*(N_STARS-1))) / N_STARS;
		mStarHeight = mStarsHeight;

		if ( mCenter )
		{
			mLeft = (int) ((w - mStarsWidth) / 2f);
		}
		else
		{
			mLeft = 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int top = 0;
		int left = mLeft;
		int right = left + mStarWidth;
		int bot = mStarHeight + top;

		int currentInt = (int) mCurrentActive;
		float decimal = mCurrentActive - (float) Math.floor(mCurrentActive);

		int mipmap = -1;
		// Fractions of 0.05 or less, or 0.995 or more, draw no partial star, so 3.02 and 3.999
		// both show three full stars.
		if ((decimal > 0.05f) && (decimal < 0.995f))
		{
			// For 3.5 the level is 5000, and mipmap becomes 3, so the fourth star gets the half
			// overlay.
			mipmap = (int) (MAX_LEVEL * decimal);
			mStarsActiveClipped.setLevel(mipmap);
			mipmap = currentInt;
		}

		for (int i = 0; i < N_STARS; i++)
		{
			Drawable drawable;
			if( (currentInt - 1) >= i)
				drawable = mStarsActive;
			else
				drawable = mStarsInactive;

			drawable.setBounds(left, top, right, bot);
			drawable.draw(canvas);

			if (mipmap != -1 && i == mipmap)
			{
				mStarsActiveClipped.setBounds(left, top, right, bot);
				mStarsActiveClipped.draw(canvas);
			}
			left += mStarWidth;
			left += mStarsPadding;
			right += mStarWidth;
			right += mStarsPadding;
		}
		super.onDraw(canvas);
	}

	public void animateIn(@Nullable AnimationFactory.VisibilityListener slideInRatingsViewCleanup)
	{
		AnimationFactory.slideIn(this, AnimationDirection.BOTTOM, 500, slideInRatingsViewCleanup);
	}

	public void animateOut()
	{
		AnimationFactory.slideOut(this, AnimationDirection.BOTTOM, 500);
	}

	public interface StarClickListener
	{
		void onStarClick(float value);
	}

	/**
	 * Clears the value and redraws without calling the listener.
	 */
	public void resetStars()
	{
		mCurrentActive = 0;
		invalidate();
	}
}
