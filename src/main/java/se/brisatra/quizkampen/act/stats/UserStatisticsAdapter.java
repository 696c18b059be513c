/*
 * Feeds a list view with one row per opponent, showing avatar, name and win, draw and loss counts.
 * refreshTopList replaces the backing list with a copy of the caller's list and asks the view to
 * redraw. getView then builds a new row or reuses a recycled one, looking up its child views once
 * and keeping them in a holder stored as the row's tag. getItem and getItemId both return the
 * position itself rather than the list item.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class UserStatisticsAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    private ArrayList<UserStatisticsListItem> listItems;
    /**
     * Overwritten on every getView call, so it holds only the holder of the row bound last, never
     * per-row state.
     */
    private UserStatisticsViewHolder viewHolder;

    public UserStatisticsAdapter( Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        listItems = new ArrayList<>();
    }


    @Override
    public int getCount() {
        return listItems.size();

    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the UserStatisticsListItem at that
        // position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        // A new row is inflated only when the list offers no recycled view; a recycled view
        // already carries its holder as the tag set further down on an earlier bind.
        if ( convertView == null ) {
            // With a null parent the root's layout parameters from the row layout are not applied
            // against the list.
            vi = inflater.inflate(R.layout.user_statistics_list_row, null );
            CustomFontTextView nameTextView = (CustomFontTextView) vi.findViewById(R.id.opponent_text);
            CustomFontTextView winsTextView = (CustomFontTextView) vi.findViewById(R.id.wins);
            CustomFontTextView drawsTextView = (CustomFontTextView) vi.findViewById(R.id.draws);
            CustomFontTextView lossesTextView = (CustomFontTextView) vi.findViewById(R.id.losses);
            ImageView avatar = (ImageView) vi.findViewById(R.id.avatarImage);

            viewHolder = new UserStatisticsViewHolder();

            viewHolder.nameTextView = nameTextView;
            viewHolder.avatar = avatar;
            viewHolder.winsTextView = winsTextView;
            viewHolder.drawsTextView = drawsTextView;
            viewHolder.lossesTextView = lossesTextView;

        } else {
            viewHolder = (UserStatisticsViewHolder) vi.getTag();
        }

        UserStatisticsListItem listItem = listItems.get( position );


        /**
         * AVATAR, NAME ,WINS, LOSSES, DRAWS
         */

        AvatarFactory.setAvatarForUser(activity, viewHolder.avatar, listItem.getOpponent(),false);
        viewHolder.nameTextView.setText( listItem.getOpponent().getName() );
        // The counts are Strings, so this picks the text overload of setText rather than the one
        // taking a resource id.
        viewHolder.winsTextView.setText(  listItem.getWins() );
        viewHolder.drawsTextView.setText( listItem.getDraws());
        viewHolder.lossesTextView.setText( listItem.getLosses() );

        // Set after every bind; for recycled rows this stores the same holder again, and for new
        // rows it is what lets the else branch find it next time.
        vi.setTag( viewHolder );

        return vi;
    }


    /**
     * Clears and then copies, so later changes to the caller's list do not reach the adapter; a
     * null argument throws in addAll after the old rows are already cleared.
     */
    public void refreshTopList( List<UserStatisticsListItem> _listItems) {

        if ( listItems == null)
            listItems = new ArrayList<UserStatisticsListItem>();
        else
            listItems.clear();

        listItems.addAll( _listItems );

        notifyDataSetChanged();
    }


}
