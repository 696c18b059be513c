/*
 * Presents several ListAdapters as one list, in the order they were added. Each method finds the
 * adapter that owns a position by subtracting the counts of the adapters before it, then asks that
 * adapter using the local position. View types are offset by the view type counts of earlier
 * adapters, so two adapters never share a type number. Registering on each added adapter lets any
 * change in a part be passed on as a change of the whole list.
 */
package se.brisatra.quizkampen.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeListAdapter extends BaseAdapter {
	protected List<ListAdapter> adapterList = new ArrayList<ListAdapter>();
	private final DataSetObserver dataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			MergeListAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			MergeListAdapter.this.notifyDataSetInvalidated();
		}
	};

	/**
	 * Adapters can only be appended; each one gets the shared observer, which turns its change and
	 * invalidation events into this adapter's own.
	 */
	public void addAdapter(ListAdapter a) {
		adapterList.add(a);
		a.registerDataSetObserver(dataSetObserver);
	}

	@Override
	public int getItemViewType(int position) {
		// Offset added to the local view type. Example: counts 2 and 3 with view type counts 1 and
		// 4; position 3 skips the first adapter, leaving local position 1 in the second, and gets
		// type 1 plus that adapter's type.
		int curStartIndex = 0;
        int value = -1;
        
        for (ListAdapter adapter : adapterList) {
            int curCount = adapter.getCount();
            if (position < curCount) {
                value = curStartIndex + adapter.getItemViewType(position);
                break;
            }
            position -= curCount;
            curStartIndex += adapter.getViewTypeCount();
        }
        
        // Stays -1 when the position is at or past the total count.
        return value;
	}
	
	@Override
	public int getViewTypeCount() {
		int count = 0;
        
        for (ListAdapter a : adapterList) {
            count += a.getViewTypeCount();
        }
        
        // With no adapters added the sum is 0, so the floor of 1 applies.
        return Math.max(count, 1); // at least one view type
	}

	@Override
	public int getCount() {
		int result = 0;
		for (ListAdapter adptr : adapterList) {
			result += adptr.getCount();
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		for (ListAdapter adptr : adapterList) {
			int size = adptr.getCount();
			if (position < size) {
				result = adptr.getItem(position);
				break;
			} else {
				position -= size;
			}
		}
		// Stays null when the position is beyond every adapter.
		return result;
	}

	@Override
	public long getItemId(int position) {
		long result = -1;
		for (ListAdapter adptr : adapterList) {
			int size = adptr.getCount();
			if (position < size) {
				result = adptr.getItemId(position);
				break;
			} else {
				position -= size;
			}
		}
		// Stays -1 when the position is beyond every adapter.
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		for (ListAdapter adptr : adapterList) {
			int size = adptr.getCount();
			if (position < size) {
				// Because merged view types never overlap, a convertView recycled for this
				// position came from the same sub-adapter.
				result = adptr.getView(position, convertView, parent);
				break;
			} else {
				position -= size;
			}
		}
		return result;
	}

}
