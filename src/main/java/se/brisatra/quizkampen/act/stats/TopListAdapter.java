/*
 * Adapter for leaderboard rows. Its list starts empty and is replaced through refreshTopList.
 * getView inflates top_list_users_row only when no recycled view is given, stores its widgets in a
 * TopListViewHolder kept as the view tag, and then binds the avatar, name, rank and value. Under
 * the enterprise product it also shows a non-empty tagline, and a tap on the avatar opens a user
 * details dialog with an add-friend layout. setCellBackground rounds the first and last rows.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.game.AddFriendLinearLayout;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class TopListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Activity activity;
    protected List<TopListItem> listItems;
    /**
     * Overwritten on every getView call; it holds the holder of whichever row was bound last.
     */
    private TopListViewHolder viewHolder;

    public TopListAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starts empty, so getCount is 0 and no rows are drawn until refreshTopList is called.
        listItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the TopListItem; the item is read from listItems
        // instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setCellBackground(int pos, TopListViewHolder viewHolder) {
        // Row 0 gets the top-rounded shape, the last row the bottom-rounded one, and all others a
        // square one; with three rows that is top, none, bottom, and a single row gets only the
        // top shape because the first check wins.
        if (pos == 0) {
            viewHolder.setTopRoundBG();
        } else if (pos == getCount()-1) {
            viewHolder.setBottomRoundBG();
        } else {
            viewHolder.setNoneRoundBG();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.top_list_users_row, null);
            CustomFontTextView posTextView = (CustomFontTextView) vi.findViewById(R.id.posText);
            CustomFontTextView nameTextView = (CustomFontTextView) vi.findViewById(R.id.usernameText);
            CustomFontTextView tagLineView = (CustomFontTextView) vi.findViewById(R.id.taglineText);
            CustomFontTextView scoreTextView = (CustomFontTextView) vi.findViewById(R.id.scoreText);
            ImageView avatar = (ImageView) vi.findViewById(R.id.avatarImage);
            LinearLayout cell = (LinearLayout) vi.findViewById(R.id.toplistCell);

            viewHolder = new TopListViewHolder();
            viewHolder.positionTextView = posTextView;
            viewHolder.nameTextView = nameTextView;
            viewHolder.tagLineView = tagLineView;
            viewHolder.rating = scoreTextView;
            viewHolder.avatar = avatar;
            viewHolder.cell = cell;

            viewHolder.avatar.measure(0, 0);

            // Outside the enterprise product the tagline is hidden once, when the row is inflated;
            // the null check skips it if the layout has no taglineText view.
            if(ProductHelper.getProduct(vi.getContext()) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE && viewHolder.tagLineView != null) {
                viewHolder.tagLineView.setVisibility(View.GONE);
            }

            vi.setTag(viewHolder);
        } else {
            viewHolder = (TopListViewHolder) vi.getTag();
        }

        // Item for this row
        final TopListItem listItem = listItems.get(position);

        // Avatar image
        AvatarFactory.setAvatarForUser(activity, viewHolder.avatar, listItem.getOpponent(), false);

        // Username
        viewHolder.nameTextView.setText(listItem.getOpponent().getName());

        // Rows are recycled, so under the enterprise product the tagline's visibility is set again
        // on every bind; its size is the name size divided by 1.5, so a 30px name gives a 20px
        // tagline.
        if (ProductHelper.getProduct(vi.getContext()) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE && !TextUtils.isEmpty(listItem.getOpponent().getTagLine())){
            viewHolder.tagLineView.setVisibility(View.VISIBLE);
            viewHolder.tagLineView.setText(listItem.getOpponent().getTagLine());
            viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(float) (viewHolder.nameTextView.getTextSize()/1.5));
        } else if (ProductHelper.getProduct(vi.getContext()) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE){
            viewHolder.tagLineView.setVisibility(View.GONE);
            viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,(float) (viewHolder.nameTextView.getTextSize()/1.5));
        }

        // Position
        viewHolder.positionTextView.setText(position + 1 + "");

        // Score
        viewHolder.rating.setText(listItem.getValue());

        final Context avatarContext = viewHolder.avatar.getContext();
        // The tap listener is attached only under the enterprise product; it looks up listItems at
        // tap time using the captured position.
        if (ProductHelper.getProduct(avatarContext) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddFriendLinearLayout rootLayout = new AddFriendLinearLayout(avatarContext, listItems.get(position).getOpponent());
                    // The title is upper-cased with Locale.ENGLISH, so the result does not change
                    // with the device locale.
                    final CustomDialog addFriendCustomDialog = new CustomDialog.Builder(avatarContext)
                            .withTitle(avatarContext.getText(R.string.user_details).toString().toUpperCase(Locale.ENGLISH))
                            .withBody(rootLayout)
                            .setCancelable(true).build();

                    // Closes the dialog once the add-friend action in its body finishes.
                    rootLayout.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {
                        @Override
                        public void addFriendButtonActionFinish() {
                            addFriendCustomDialog.dismiss(false);
                        }
                    });
                    addFriendCustomDialog.show();
                }
            });
        }

        setCellBackground(position, viewHolder);

        return vi;
    }

    /**
     * Keeps the given list reference rather than a copy, then notifies the ListView so it reads
     * getCount and getView again.
     */
    public void refreshTopList(List<TopListItem> listItems) {
        this.listItems = listItems;
        notifyDataSetChanged();
    }
}
