/*
 * Plain holder for one statistics row's child views, filled once per inflated row and stored as
 * that row's tag by the adapter.
 */
package se.brisatra.quizkampen.act.stats;

import android.widget.ImageView;

import se.brisatra.quizkampen.views.CustomFontTextView;

public class UserStatisticsViewHolder {
    public CustomFontTextView positionTextView;
    public CustomFontTextView nameTextView;
    public CustomFontTextView winsTextView;
    public CustomFontTextView lossesTextView;
    public CustomFontTextView drawsTextView;
    public ImageView avatar;
}
