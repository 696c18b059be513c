/*
 * List adapter for the popup's friend rows that inflates every row from one layout resource fixed
 * at construction, which the popup picks by font size; everything else is handled by
 * UserListAdapter.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;

public class FacebookPopupUserListAdapter extends UserListAdapter {

    @LayoutRes private final int mItemLayout;

    public FacebookPopupUserListAdapter(@NonNull Context ctx, @NonNull List<UserListData> items,
                                        UserListAdapter.OnUserListClickListener callback,
                                        @LayoutRes int itemLayout) {
        super(ctx, items, callback);
        mItemLayout = itemLayout;
    }

    @Override
    public View inflateQkListView(int position, LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because the list view adds the returned row itself.
        return inflater.inflate(mItemLayout, parent, false);
    }
}
