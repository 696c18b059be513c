/*
 * Drives a horizontal language picker that shows three pages at once and draws the middle one
 * larger. The pager wraps the language list with an empty fragment at each end, so pager position
 * p maps to list index p-1 and the first and last languages can still reach the middle. While the
 * user scrolls, it finds the live fragments by their pager tag and interpolates the scale of the
 * centered item and of the item sliding in. On selection it reports the centered language to the
 * listener.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import se.brisatra.quizkampen.helpers.QkLanguage;

public class CarouselAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	private FragmentManager fm;
	private CarouselItemLayout cur = null;
	private CarouselItemLayout next = null;
	private float bigScale = 1;
	private float smallScale;
	private ArrayList<QkLanguage> langs;
	private int pagerId;
	private Context context;
	private int carouselWidth;
	private CarouselListner listner;

	public CarouselAdapter(Context context, FragmentManager fm, int pagerId, ArrayList<QkLanguage> langs, float smallScale, int carouselWidth, CarouselListner listner) {
		super(fm);

		this.fm = fm;
		this.context = context;
		this.langs = langs;
		this.pagerId = pagerId;
		this.smallScale = smallScale;
		this.carouselWidth = carouselWidth;

		this.listner = listner;
	}

	private boolean isEdgePosition(int position) {
		return position == 0 || position == getCount()-1;
	}

	private Fragment getEmptyItem(int position) {
		return CarouselEmptyFragment.newInstance(context);
	}

	/**
	 * Position 2 starts at full scale and all others at smallScale. The flag drawable is looked up
	 * by name from the country code. The width is a third of carouselWidth, so 900 px gives 297
	 * px.
	 */
	private Fragment getSolidItem(int position) {
		float scale = smallScale;
		
		// middle position?
		if (position == 2) {
			scale = bigScale;
		}
		
		int arrayPosition = getArrayPosition(position);
		QkLanguage ql = langs.get(arrayPosition);
		int resource = context.getResources().getIdentifier("flag_" + ql.getCountryCode(), "drawable", context.getPackageName());
		
		int itemWidth = (int)(carouselWidth * getPageWidth(arrayPosition));
		return CarouselFragment.newInstance(context, scale, resource, itemWidth);
	}

	@Override
	public Fragment getItem(int position) {
		return isEdgePosition(position) ? getEmptyItem(position) : getSolidItem(position);
	}

	@Override
	public int getCount() {
		return langs.size() + 2;
	}
	
	public int getItemCount() {
		return langs.size();
	}

	/**
	 * The centered page is position+1, and its scale shrinks from bigScale while the next page
	 * grows. For example, smallScale 0.6 at offset 0.25 gives 0.9 and 0.7.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (positionOffset >= 0f && positionOffset <= 1f) {
			float diffScale = bigScale - smallScale;

			int curPos = getSelectedPosition(position);
			int nextPos = curPos + 1;

			if (!isEdgePosition(curPos)) {
				cur = getRootView(curPos);
				cur.setScaleBoth(bigScale - diffScale * positionOffset);
			}

			if (!isEdgePosition(nextPos)) {
				next = getRootView(nextPos);
				next.setScaleBoth(smallScale + diffScale * positionOffset);
			}
		}
	}
	
	@Override
	public float getPageWidth(int position) {
		return 0.33f;
	}
	
	@Override
	public void onPageSelected(int position) {
		// The centered page maps back to list index selectedPos-1, which equals the pager
		// position.
		int selectedPos = getSelectedPosition(position);

		if (isEdgePosition(selectedPos) == false) {
			int arrayIndex = getArrayPosition(selectedPos);
			QkLanguage lang = langs.get(arrayIndex);
			listner.onItemSelcted(lang);
		}
	}

	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	/**
	 * For using fragments from a pager index
	 */
	private int getSelectedPosition(int position) {
		return position + 1;
	}

	/**
	 * For using array from ViewPager position
	 */
	private int getArrayPosition(int position) {
		return position - 1;
	}

	private CarouselItemLayout getRootView(int position) {
		CarouselItemLayout rootView = (CarouselItemLayout) fm.findFragmentByTag(this.getFragmentTag(position)).getView().findViewById(CarouselItemLayout.itemId);
		return rootView;
	}

	/**
	 * Matches the tag that FragmentPagerAdapter gives its fragments, so getRootView can fetch
	 * pages that already exist.
	 */
	private String getFragmentTag(int position) {
		return "android:switcher:" + pagerId + ":" + position;
	}
}
