/*
 * Holds a leaderboard row's views so TopListAdapter can rebind recycled rows without looking them
 * up again; the three setters switch the row cell between top-rounded, bottom-rounded and square
 * backgrounds.
 */
package se.brisatra.quizkampen.act.stats;

import android.widget.ImageView;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class TopListViewHolder {
    public CustomFontTextView positionTextView;
    public CustomFontTextView nameTextView;
    public CustomFontTextView tagLineView;
    public CustomFontTextView rating;
    public ImageView avatar;
    public LinearLayout cell;

    /**
     * cell must be assigned before any setter is called, or it throws a NullPointerException.
     */
    private void setBg(int resId) {
        cell.setBackgroundResource(resId);
    }

    public void setTopRoundBG() {
        setBg(R.drawable.rectangle_top_rounded_corners);
    }

    public void setBottomRoundBG() {
        setBg(R.drawable.rectangle_bottom_rounded_corners);
    }

    public void setNoneRoundBG() {
        setBg(R.drawable.rectangle_no_rounded_corners);
    }
}
