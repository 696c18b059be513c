/*
 * Base screen for a ranked list. onCreate inflates a header with two text views and a padding
 * footer, attaches both to a hidden ListView backed by a TopListAdapter, fills the header from the
 * subclass titles, and then calls loadContent. A subclass fetches its rows, calls initGUI to
 * reveal the list and passes the rows to updateListView, which hands them to the adapter.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;

public abstract class AbstractTopListActivity extends QkBackgroundActivity {

    /**
     * Called once from onCreate before loadContent runs, so an override cannot depend on data that
     * loadContent fetches.
     */
    protected abstract String getHeaderTitle();

    protected abstract String getSubHeaderTitle();

    protected TextView mTopListHeader;

    protected TextView mTopListsubHeader;

    ListView listView;

    TopListAdapter topListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_list_users);

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout topListHeaderView =
                (LinearLayout) inflater.inflate(R.layout.top_list_header,
                        null, false);
        LinearLayout statFooter =
                (LinearLayout) inflater.inflate(R.layout.list_padding,
                        null, false);
        mTopListHeader = (TextView) topListHeaderView.findViewById(R.id.topListHeader);
        mTopListsubHeader = (TextView) topListHeaderView.findViewById(R.id.topListsubHeader);
        listView = (ListView) findViewById(R.id.listView);
        // The list stays hidden until initGUI runs, so nothing shows while loadContent is still
        // pending.
        listView.setVisibility(View.GONE);
        topListAdapter = new TopListAdapter(this);

        // Both titles are read here, before loadContent, so a subclass must be able to produce
        // them from intent or local data alone.
        mTopListHeader.setText(getHeaderTitle());
        mTopListsubHeader.setText(getSubHeaderTitle());

        listView.addHeaderView(topListHeaderView);
        listView.addFooterView(statFooter);
        listView.setAdapter(topListAdapter);

        // loadContent runs last, once the adapter is set, so updateListView has an adapter to
        // refresh.
        loadContent();

    }

    protected void initGUI(){
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Load data for this TopList Activity
     */
    protected abstract void loadContent();

    /**
     * Called when Async load is complete
     */
    protected void updateListView(List<TopListItem> listItems) {
        // The adapter receives the list as given, so row order is whatever order the subclass
        // built.
        topListAdapter.refreshTopList(listItems);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setCustomView(R.layout.standard_actionbar);
        return super.onCreateOptionsMenu(menu);
    }

    public Activity getContext(){
        return this;
    }
}
