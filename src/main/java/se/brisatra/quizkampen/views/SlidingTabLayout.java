/*
 * setViewPager rebuilds the tabs inside TabStrip as equal-width bold TextViews, one per adapter
 * page, each jumping to its page on click. It also registers a PageListener on the pager.
 * PageListener hands each scroll position and fraction to TabStrip, which redraws the indicator
 * between the current and the next tab, and scrolls the row so the current tab follows. All three
 * pager callbacks are forwarded to the listener set with setOnPageChangeListener.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * A row of tabs for a ViewPager (after Google's SlidingTabLayout sample): one tab per page, titled by
 * PagerAdapter.getPageTitle, with an indicator under the selected tab that follows the scrolling.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	private final TabStrip tabStrip;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// fillViewport stretches the strip to the full width when the tabs are narrower, so the
		// weighted tabs share that width.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setSelectedIndicatorColors(int... colors)
	{
		// Each tab index picks its colour modulo the array length, so a single colour serves every
		// tab.
		tabStrip.colors = colors;
		tabStrip.invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		pageChangeListener = listener;
	}

	public void setViewPager(ViewPager pager)
	{
		tabStrip.removeAllViews();
		viewPager = pager;
		// A null pager leaves the row empty.
		if (pager == null)
			return;
		pager.addOnPageChangeListener(new PageListener());
		PagerAdapter adapter = pager.getAdapter();
		// 16 dp in pixels; at density 2 that is 32 px of padding on each side.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setPadding(pad, pad, pad, pad);
			tab.setText(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip's width.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Draws the indicator under the current page right away, before any scroll event arrives.
		tabStrip.onViewPagerPageChanged(pager.getCurrentItem(), 0);
	}

	private void scrollToTab(int index, int offset)
	{
		View tab = tabStrip.getChildAt(index);
		// Scrolls the row so that the tab's left edge plus the offset sits at the row's left edge;
		// the scroll view clamps the value to its range.
		if (tab != null)
			scrollTo(tab.getLeft() + offset, 0);
	}

	private class PageListener implements ViewPager.OnPageChangeListener
	{
		private int state;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// Ignores positions that have no tab, such as pages the tab row was not built for.
			if (position < 0 || position >= tabStrip.getChildCount())
				return;
			tabStrip.onViewPagerPageChanged(position, positionOffset);
			View tab = tabStrip.getChildAt(position);
			// Converts the page fraction to pixels of the current tab's width; 0.5 on a 200 px tab
			// scrolls 100 px past its left edge.
			scrollToTab(position, tab != null ? (int) (positionOffset * tab.getWidth()) : 0);
			if (pageChangeListener != null)
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position)
		{
			// Only when idle, for example after a jump without a smooth scroll; while dragging or
			// settling, onPageScrolled already moves the indicator.
			if (state == ViewPager.SCROLL_STATE_IDLE)
			{
				tabStrip.onViewPagerPageChanged(position, 0);
				scrollToTab(position, 0);
			}
			if (pageChangeListener != null)
				pageChangeListener.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			this.state = state;
			if (pageChangeListener != null)
				pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	private static class TabStrip extends LinearLayout
	{
		private final Paint paint = new Paint();
		private final int indicatorHeight;
		private int[] colors = {0xFF33B5E5};
		private int selected;
		private float offset;

		TabStrip(Context context)
		{
			super(context);
			setWillNotDraw(false);
			// The indicator is 3 dp tall, drawn along the bottom edge of the strip.
			indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
		}

		void onViewPagerPageChanged(int position, float positionOffset)
		{
			selected = position;
			offset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			View tab = getChildAt(selected);
			if (tab == null || colors.length == 0)
				return;
			int left = tab.getLeft(), right = tab.getRight();
			// selected modulo the colour count picks this tab's colour, cycling when there are
			// fewer colours than tabs.
			paint.setColor(colors[selected % colors.length]);
			View next = getChildAt(selected + 1);
			if (offset > 0f && next != null)
			{
				// Both edges slide linearly toward the next tab; left 0, next left 200 and offset
				// 0.25 give 50.
				left = (int) (offset * next.getLeft() + (1f - offset) * left);
				right = (int) (offset * next.getRight() + (1f - offset) * right);
				// The colour also moves toward the next tab's colour in proportion to the offset.
				paint.setColor(blend(colors[(selected + 1) % colors.length], paint.getColor(), offset));
			}
			canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
		}

		/**
		 * Alpha is forced to opaque and each channel is mixed with weight ratio for c1; ratio 0.5
		 * of red 0xFF and 0x00 gives 127, since the cast drops the fraction.
		 */
		private static int blend(int c1, int c2, float ratio)
		{
			float inv = 1f - ratio;
			return 0xFF000000
					| (int) (((c1 >> 16) & 0xFF) * ratio + ((c2 >> 16) & 0xFF) * inv) << 16
					| (int) (((c1 >> 8) & 0xFF) * ratio + ((c2 >> 8) & 0xFF) * inv) << 8
					| (int) ((c1 & 0xFF) * ratio + (c2 & 0xFF) * inv);
		}
	}
}
