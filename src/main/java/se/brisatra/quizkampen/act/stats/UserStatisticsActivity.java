/*
 * Shows the current user's game statistics. onCreate loads the user named by the KEY_USER_ID
 * extra, inflates a header with the name and avatar plus a footer, and attaches an empty
 * UserStatisticsAdapter to the ListView, which stays hidden. loadContent then requests the stats.
 * On success the response is parsed by gameStatsFromJson, the list is made visible, and the rows
 * go to the adapter. If the request does not succeed, the list is never shown.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkCommonJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

public class UserStatisticsActivity extends QkBackgroundActivity {
	private TextView usernameTextView;
	private ListView listView;
	UserStatisticsAdapter statisticsAdapter;
	private LinearLayout statHeader;
	private LinearLayout statFooter;
	
	private DatabaseHandler dbHandler;
	private User user;

    private Activity activity;


    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;

        // Get the user data
        dbHandler = new DatabaseHandler(this);
        // As in the menu, missing extras throw a NullPointerException, and a missing id reads as
        // 0.
        long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);

		setContentView(R.layout.user_statistics);
        this.activity = this;

		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		statHeader = (LinearLayout) vi.inflate(R.layout.user_statistics_header, null, false);
        statFooter = (LinearLayout) vi.inflate(R.layout.user_statistics_footer, null, false);

		usernameTextView = (TextView) statHeader.findViewById(R.id.usernameText);
		usernameTextView.setText(user.getName());

		ImageView avatarImage = (ImageView) statHeader.findViewById(R.id.avatarImage);
		AvatarFactory.setAvatarForUser(this, avatarImage, user, false);

		// Create the listview
		listView = (ListView) findViewById(R.id.listView);
        // Hide it while loading data.
        listView.setVisibility(View.GONE);
        // Header and footer are added before setAdapter, as a ListView expects.
        listView.addHeaderView(statHeader);
        listView.addFooterView(statFooter);
		statisticsAdapter = new UserStatisticsAdapter(this);
		listView.setAdapter(statisticsAdapter);
		
		// Called last, after the adapter is attached, so the success callback always finds
		// statisticsAdapter set.
		loadContent();
	}

    protected void initGUI() {
        listView.setVisibility(View.VISIBLE);
    }

    protected void loadContent() {
        QkApiWrapper.getInstance(this).getGameStats().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                List<UserStatisticsListItem> stats = QkCommonJsonHelper.gameStatsFromJson(responseBody);
                // The list is made visible before the parsed rows reach the adapter; only the
                // success path does this.
                initGUI();
                updateListView(stats);
            }
        });
    }

    protected void updateListView(List<UserStatisticsListItem> listItems) {
        statisticsAdapter.refreshTopList(listItems);
    }
}
