/*
 * Lets the current user look up another player by a submitted query, shows the single hit (if any)
 * in a list, and from that row either challenges them or sends a friend request. onCreate loads
 * the current user from the database using the KEY_USER_ID extra, wires the search view to this
 * activity and binds the list to an adapter backed by the shared `users` list. Each submit calls
 * the search API, and its callback refills `users` and switches between the list and the no-result
 * text. Tapping a row opens game mode selection unless the hit is the user themself.
 */
package se.brisatra.quizkampen.act.newgame;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.EditUserModeClick;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;

public class SearchUserAddActivity extends QkBackgroundActivity implements SearchView.OnQueryTextListener {
	/**
	 * Response key holding the found user; when it is absent the search counts as having no hit.
	 */
	private static final String KEY_SEARCH_RESULT = "u";

	private AbstractFacebookLoggerDelegate logger;
	private DatabaseHandler dbHandler;
	private User user;
	/**
	 * Backing list shared with searchUserAdapter; it is cleared and refilled in place and followed
	 * by notifyDataSetChanged, so it must not be reassigned.
	 */
	private ArrayList<UserListData> users;
	private UserListAdapter searchUserAdapter;
	private ListView listView;
	private TextView noResult;
    private QkSettingsHelper qkSettingsHelper;
    private Activity activity;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger = FacebookLoggerDelegateProvider.newLogger(this);

		this.dbHandler = new DatabaseHandler(this);
		// The intent must carry extras, or getExtras() returns null here; a missing id key yields
		// 0.
		long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);
        this.qkSettingsHelper = this.dbHandler.getSettings();

        this.activity = this;

		setContentView(R.layout.search_user);

        noResult = (TextView) findViewById(R.id.noResultText);
        noResult.setText(R.string.search_no_hits);

		SearchView searchView = (SearchView) findViewById(R.id.searchView1);
		searchView.setIconifiedByDefault(false);
		searchView.setFocusable(true);
		searchView.requestFocus();
		searchView.setOnQueryTextListener(this);

		users = new ArrayList<UserListData>();

		listView = (ListView) findViewById(R.id.basicList);
		// Header and footer are added before setAdapter, which older platform versions require for
		// list header views.
		listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
		listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

		searchUserAdapter = new UserListAdapter(this, users, onUserListClickListener);
		searchUserAdapter.setQkHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

		// The edit-mode callback supplies the per-row button action; its untoggled click is the
		// add-friend path.
		searchUserAdapter.setEditMode(editUserModeClick);

		listView.setAdapter(searchUserAdapter);
	}


    final EditUserModeClick editUserModeClick = new EditUserModeClick() {
        @Override
        public void onToggledButtonClick(View view, User target) {
            //Not used
        }

        @Override
        public void onUnToggledButtonClick(View view, User target) {
            // Runs the add-friend permission check for the current user and the row's user, then
            // logs the event with the find-opponent source.
            QkPermissionsHelper.checkAddFriendPermissions(dbHandler, user, target, activity);
            FbEventsHelper.addedFriend(logger, qkSettingsHelper, FbEventsHelper.AddedFriendValues.FIND_OPPONENT);
        }
    };

    final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {
        @Override
        public void onUserListClick(UserListData userListData) {
            final User opponent = userListData.user;

            // Can't play against self of course!
            if (opponent.getId() == user.getId()) {
                final CustomDialog dialog = QkHelper.getCustomOkDialog(
                        activity,
                        activity.getText(R.string.search_no_split_person),
                        activity.getText(R.string.search_cant_play_yourself));

                // The dialog is built on the calling thread but shown through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });

            } else {
                // The opponent is stored as recently challenged before the mode selector opens.
                QkSettingsHelper.setRecentlyChallengedUser(SearchUserAddActivity.this, opponent);
                FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.FIND_OPPONENT);
                QkPermissionsHelper.openGameModeSelector(activity, user, opponent, dbHandler);
            }
        }
    };

	private void searchForUser(String searchString) {
		QkApiWrapper.getInstance(this).searchForUser(searchString).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject responseBody) {
				// optJSONObject returns null when the key is missing or not an object, so res ends
				// up with zero or one user; for example a response without "u" shows the no-result
				// text and hides the list.
				final JSONObject userJson = responseBody.optJSONObject(KEY_SEARCH_RESULT);
				final List<User> res = new ArrayList<User>();
				if(userJson != null) {
					final User foundUser = QkGaeJsonHelper.userFromJson(userJson);
					res.add(foundUser);
				}

				SearchUserAddActivity.this.noResult.setVisibility(View.GONE);

				// Clearing first keeps hits from an earlier query out of the new result.
				users.clear();

				if (!res.isEmpty()) {
					SearchUserAddActivity.this.noResult.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);

					for (User blockCandidate : res) {
						users.add(new UserListData(blockCandidate, UserListData.UserListType.SEARCH));
					}
				} else {
					SearchUserAddActivity.this.noResult.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}

				searchUserAdapter.notifyDataSetChanged();

                // When the response also carries a "user" object, the whole response is handed to
                // saveUserRequest along with dbHandler.
                final JSONObject userDataJson = responseBody.optJSONObject("user");
                if(userDataJson != null) {
                    QkGaeJsonHelper.saveUserRequest(SearchUserAddActivity.this, responseBody, dbHandler);
                }
			}
		});
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the search view's default handling, so a search runs
		// only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		searchForUser(query);
		// True marks the submit as handled by this activity.
		return true;
	}
}
