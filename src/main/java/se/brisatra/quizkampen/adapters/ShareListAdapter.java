/*
 * Lists share options as single-type rows of an icon and a centered label, built on QkListAdapter.
 * Rendering stores each row's position as a tag on its root view, and one shared click listener
 * reads that tag to fetch the ShareListData and pass it to the OnShareListClickListener.
 * ViewHolder instances are cached on the row view, so view lookups and styling happen once per
 * inflated row.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class ShareListAdapter extends QkListAdapter<ShareListData> {

    private ArrayList<ShareListData> data;
    private OnShareListClickListener onShareListClickListener;
    /**
     * setOnShareListClickListener must be called before any row is clicked, since this handler
     * calls the listener unconditionally.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.TAG_POSITION);
            onShareListClickListener.onShareListClick(data.get(position));
        }
    };

    public ShareListAdapter(Context context, ArrayList<ShareListData> data) {
        super(context, 0, data);
        this.data = data;
    }


    @Override
    public int getQkViewTypeCount() {
        return 1;
    }

    @Override
    public int getQkCount() {
        return data.size();
    }

    @Override
    public int getQkItemViewType(int position) {
        return 0;
    }

    @Override
    public long getQkItemId(int position) {
        ShareListData shareListData = data.get(position);
        // The label's hashCode serves as the stable id, so two options with the same text get the
        // same id.
        return shareListData.getText().hashCode();
    }

    @Override
    public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.qk_basic_list_item, parent, false);
    }

    @Override
    public void renderQkListView(int position, View convertView, ViewGroup parent) {
        ShareListData shareListData = data.get(position);
        // Positions here are already header-free and match indices in data.
        ViewHolder holder = ViewHolder.from(convertView, onClickListener);
        holder.render(shareListData, position);
    }

    public static class ViewHolder {

        public View root;
        public ImageView icon;
        public TextView centerText;
        public TextView bottomText;

        public ViewHolder(View view, View.OnClickListener onClickListener) {
            root = view;
            icon = (ImageView) view.findViewById(R.id.icon);
            centerText = (TextView) view.findViewById(R.id.centerText);
            bottomText = (TextView) view.findViewById(R.id.bottomText);
            FeoGraphicsHelper.addGameCellStyle1(centerText);
            // The bottom line is hidden in every share row.
            bottomText.setVisibility(View.GONE);
            view.setOnClickListener(onClickListener);
        }

        public static ViewHolder from(View view, View.OnClickListener onClickListener) {
            // A tag that is missing or of another type creates a new holder, which also installs
            // the click listener on the row once.
            Object holder = view.getTag(R.id.TAG_VIEWHOLDER);
            if (holder instanceof ViewHolder)
                return  (ViewHolder) holder;
            else {
                ViewHolder viewHolder = new ViewHolder(view, onClickListener);
                view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
                return viewHolder;
            }
        }

        public View render(ShareListData shareListData, int position) {
            // Refreshed on every render because recycled views move between positions.
            root.setTag(R.id.TAG_POSITION, position);
            icon.setImageDrawable(shareListData.getIcon());
            centerText.setText(shareListData.getText());
            return root;
        }
    }

    public void setOnShareListClickListener(OnShareListClickListener onShareListClickListener) {
        this.onShareListClickListener = onShareListClickListener;
    }

    public interface OnShareListClickListener {
        void onShareListClick(ShareListData shareListData);
    }


}
