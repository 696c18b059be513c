/*
 * Base ArrayAdapter that can show an optional header view at position 0 and hands every other row
 * to subclass hooks with header-free positions. Each override checks isUsingHeaderView and
 * subtracts one before calling the matching subclass method, so subclasses index their own data
 * from 0. The header gets its own view type, one past the subclass types, and a constant id; rows
 * get a forced height from the list_item_height attribute and a cell background from QkCellHelper.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public abstract class QkListAdapter<T> extends ArrayAdapter<T> {
    protected LayoutInflater layoutInflater;
    protected int listItemHeight;

    public QkListAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItemHeight = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.list_item_height);

    }

    @Override
    public boolean hasStableIds() {
        // Stable ids require getQkItemId to return the same distinct id for each item across data
        // changes.
        return true;
    }

    public long getItemId(int position) {
        if (isUsingHeaderView()) {
            // Constant id reserved for the header row.
            if (position == 0)
                return Long.MAX_VALUE - 1;
            position--;
        }
        return getQkItemId(position);
    }

    public abstract long getQkItemId(int position);

    @Override
    public int getViewTypeCount() {
        return isUsingHeaderView() ? getQkViewTypeCount() + 1 : getQkViewTypeCount();
    }

    @Override
    public int getCount() {
        int count = getQkCount();
        // With no items the header is hidden too: 3 items plus a header give 4 rows, 0 items give
        // 0.
        if (count != 0) {
            if (isUsingHeaderView())
                // Add one more view for the header.
                count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (isUsingHeaderView()) {
            // The header type equals getQkViewTypeCount(), the extra slot that getViewTypeCount
            // reserves.
            if (position == 0)
                return getQkViewTypeCount();
            position--;
        }
        return getQkItemViewType(position);
    }

    public abstract int getQkViewTypeCount();
    public abstract int getQkCount();
    public abstract int getQkItemViewType(int position);

    @Override
    public T getItem(int position) {
        // Uses the backing list index directly, without the header shift applied in the other
        // methods.
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isUsingHeaderView()) {
            if (position == 0) {
                // The header is returned as-is instead of being recycled; checkBg repaints it only
                // when the background setting changed.
                if (qkHeaderView instanceof QkHeaderView) {
                    ((QkHeaderView) qkHeaderView).checkBg();
                }
                return qkHeaderView;
            }
            --position;
        }

        if (convertView == null) {
            convertView = inflateQkListView(position, layoutInflater, parent);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Height is set once when a row is inflated; recycled rows keep it.
            params.height = listItemHeight;
            convertView.setLayoutParams(params);
        }
        renderQkListView(position, convertView, parent);

        // The position is already header-free, and the flag tells QkCellHelper whether a
        // QkHeaderView sits above the first row.
        QkCellHelper.setCellBackground(QkListAdapter.this, convertView, position, getQkCount(), isUsingHeaderView() && qkHeaderView instanceof QkHeaderView);
        return convertView;
    }

    public abstract void renderQkListView(int position, View convertView, ViewGroup parent);
    public abstract View inflateQkListView(int position,
                                           LayoutInflater layoutInflater,
                                           ViewGroup parent);


    protected View qkHeaderView;

    public void setQkHeaderView(View qkHeaderView) {
        this.qkHeaderView = qkHeaderView;
    }

    public boolean isUsingHeaderView() {
        return qkHeaderView != null;
    }


}
