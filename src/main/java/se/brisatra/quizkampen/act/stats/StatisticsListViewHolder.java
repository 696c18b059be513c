/*
 * Holds the three views of one statistics row, so StatisticsAdapter can reuse them through the
 * row's tag.
 */
package se.brisatra.quizkampen.act.stats;

import android.widget.LinearLayout;

import se.brisatra.quizkampen.views.CustomFontTextView;

public class StatisticsListViewHolder {
	public CustomFontTextView categoryNameText;
	public CustomFontTextView categoryNameValueText;
	public LinearLayout categoryPercentage;
}
