/*
 * Turns a list of per-category stats into numbered rows. Each row shows the category name, a
 * correctness text, and a horizontal bar whose width grows with the correct frequency and the
 * screen width. Rows are recycled through a StatisticsListViewHolder kept in each row's tag.
 * refreshCategoryStats swaps in a new list and tells the list view to redraw.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class StatisticsAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater= null;
	
	private StatisticsListViewHolder viewHolder;

	private DatabaseHandler dbHandler;
	private User user;

	/**
	 * Kept by reference rather than copied; getCount and getView read it directly.
	 */
	private List<QkCategoryStats> categoryStats;
	
	public StatisticsAdapter(Activity activity, ArrayList<QkCategoryStats> categoryStats, User user, DatabaseHandler dbHandler) {
		this.activity = activity;
		this.categoryStats = categoryStats;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.user = user;
		this.dbHandler = dbHandler;
	}
	
	@Override
	public int getCount() {
		return categoryStats.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are identified only by their index, so this returns the position and not the stats
		// object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// A new row builds its holder and styles its title font once. A recycled row reuses the
		// holder stored in its tag at the end of this method.
		if(convertView == null) {
			vi = inflater.inflate(R.layout.statistics_list_row, null);
			
			// Kategorinamn
			CustomFontTextView categoryNameText = (CustomFontTextView)vi.findViewById(R.id.categoryNameText);
			// Kategorivärde
			CustomFontTextView categoryNameValueText = (CustomFontTextView)vi.findViewById(R.id.categoryNameValueText);
			// Statstapel
			LinearLayout categoryPercentage = (LinearLayout)vi.findViewById(R.id.categoryPercentage);
			
			viewHolder = new StatisticsListViewHolder();
			
			viewHolder.categoryNameText = categoryNameText;
			FeoGraphicsHelper.addMiguelStyle1(categoryNameText);
			categoryNameText.setTypeface(FeoGraphicsHelper.getDefaultFont(activity));
			viewHolder.categoryNameValueText = categoryNameValueText;
			viewHolder.categoryPercentage = categoryPercentage;
		} else {
            viewHolder = (StatisticsListViewHolder)vi.getTag();
		}
		
		QkCategoryStats catStats = categoryStats.get(position);
		
		// Numbering starts at 1, so position 0 shows as "1. " followed by the category name.
		viewHolder.categoryNameText.setText((position+1)+". "+catStats.getCategoryName());
		viewHolder.categoryNameValueText.setText(catStats.getCorrectFrequencyString());

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        // The bar width is the correct frequency times a fifth of the screen width. A frequency of
        // 0.5 on a 1080 px wide screen gives 0.5 * 216 = 108 px.
        int cw = (int)(catStats.getCorrectFrequency() * (w / 5.0f));   // set stat bar width
        int ch = (int)activity.getResources().getDimension(R.dimen.qk_stats_category_staple_height);   // set stat bar height

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cw, ch);
        
        int margin = (int)activity.getResources().getDimension(R.dimen.qk_rectangle_padding);
        // An empty bar gets no right margin, so it takes up no space at all.
        if(cw == 0)
        	margin = 0;
        
        layoutParams.setMargins(0, 0, margin, 0);
        viewHolder.categoryPercentage.setLayoutParams(layoutParams);
		
		vi.setTag(viewHolder);
		
		return vi;
	}

	/**
	 * Keeps the given list by reference and notifies observers so visible rows are rebuilt.
	 */
	public void refreshCategoryStats(List<QkCategoryStats> categoryStats) {
		this.categoryStats = categoryStats;
		notifyDataSetChanged();
	}
	
}
