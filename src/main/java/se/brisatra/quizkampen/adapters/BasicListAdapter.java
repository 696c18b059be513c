/*
 * Fills list rows with an icon, one or two lines of text and a notification badge from
 * BasicListData items, and runs each item's Action when its row is tapped. The adapter reports the
 * count, view types and ids from its backing list. inflateQkListView builds a row view, and
 * renderQkListView binds the item at a position to it through a ViewHolder cached in the view's
 * tag. The row's Type decides both its view type and whether the second text line is shown.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.adapters.BasicListData.Action;
import se.brisatra.quizkampen.adapters.BasicListData.Type;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class BasicListAdapter extends QkListAdapter<BasicListData> {
    /**
     * Holds a row's child views and the current item's Action; it is also the row's click
     * listener, so a tap runs whichever Action render stored last.
     */
    public static class ViewHolder implements OnClickListener {
        public TextView centerText, bottomText;
        public ImageView icon;
        public Action action;
        public View root;
        public FrameLayout notificationView;

        /**
         * The type only takes effect here, when the holder is first built: DOUBLE styles and shows
         * bottomText, and any other type hides it.
         */
        public ViewHolder(View v, Type type) {
            root = v;
            icon = (ImageView) v.findViewById(R.id.icon);
            centerText = (TextView) v.findViewById(R.id.centerText);
            bottomText = (TextView) v.findViewById(R.id.bottomText);
            notificationView = (FrameLayout) v.findViewById(R.id.notification);

            FeoGraphicsHelper.addGameCellStyle1(centerText);
            if (type == Type.DOUBLE) {
                FeoGraphicsHelper.addGameCellStyle2(bottomText);
                bottomText.setVisibility(View.VISIBLE);
            } else {
                bottomText.setVisibility(View.GONE);
            }

            v.setOnClickListener(this);
        }

        /**
         * Reuses the holder stored under TAG_VIEWHOLDER so findViewById and styling run once per
         * view; a view without one gets a new holder, which is then tagged.
         */
        public static ViewHolder from(View view, Type type) {
            Object viewHolderObject = view.getTag(R.id.TAG_VIEWHOLDER);
            ViewHolder holder;
            if (viewHolderObject instanceof ViewHolder) {
                holder = (ViewHolder) viewHolderObject;
            } else {
                holder = new ViewHolder(view, type);
                view.setTag(R.id.TAG_VIEWHOLDER, holder);
            }

            return holder;
        }

        public View render(final BasicListData itemData) {
            // A Drawable takes precedence over the resource id in image.
            if (itemData.drawableImage != null) {
                icon.setImageDrawable(itemData.drawableImage);
            } else {
                icon.setImageResource(itemData.image);
            }

            centerText.setText(itemData.text);
            // SINGLE rows keep bottomText hidden, so their subText is never set.
            if (itemData.type == Type.DOUBLE) {
                bottomText.setText(itemData.subText);
            }
            action = itemData.action;

            // The badge shows if any of the three checks passes, for example the random-avatar
            // icon while the new game mode notice is pending, or any row carrying an item before
            // monthly quiz stats are seen.
            boolean showNotification = false;
            if (itemData.image == R.drawable.users_random_avatar
                    && QkSettingsHelper.shouldShowNewGameModeNotfication(root.getContext())) {
                showNotification = true;
            }

            if (itemData.image == R.drawable.settings_create_questions_icon
                    && (QkSettingsHelper.shouldShowNewCqmNotification(root.getContext()) || QkSettingsHelper.shouldShowNewWiqNotification(root.getContext()))) {
                showNotification = true;
            }

            if (itemData.item != null && QkSettingsHelper.hasSeenMonthlyQuizStats(root.getContext()) == false) {
                showNotification = true;
            }

            if (showNotification) {
                notificationView.setVisibility(View.VISIBLE);
            } else {
                notificationView.setVisibility(View.GONE);
            }

            return root;
        }

        @Override
        public void onClick(View v) {
            action.go();
        }
    }

    /**
     * Same list that is passed to the superclass; the row lookups below read from it.
     */
    private ArrayList<BasicListData> data;

    public BasicListAdapter(Context context, ArrayList<BasicListData> data) {
        super(context, 0, data);
        this.data = data;
    }

    @Override
    public View inflateQkListView(int position, LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.qk_basic_list_item, parent, false);
    }

    @Override
    public void renderQkListView(final int position, View convertView, ViewGroup parent) {
        final BasicListData itemData = data.get(position);
        ViewHolder.from(convertView, itemData.type).render(itemData);
    }

    @Override
    public int getQkItemViewType(int position) {
        // SINGLE maps to 0 and DOUBLE to 1, which stays within getQkViewTypeCount.
        return data.get(position).type.ordinal();
    }

    @Override
    public int getQkViewTypeCount() {
        // Two, one per Type constant.
        return Type.values().length;
    }

    @Override
    public int getQkCount() {
        return data.size();
    }

    @Override
    public long getQkItemId(int position) {
        final BasicListData itemData = data.get(position);
        return itemData.image;
    }
}
