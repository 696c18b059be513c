/*
 * Lists users that the signed-in user can block and blocks the one they confirm. The list starts
 * with block candidates built from locally stored declined opponents, blocked users and games.
 * Submitting a query replaces that list with the server's search result. Tapping a row opens a
 * confirmation dialog, and confirming sends a block request. On success the block is also saved in
 * the local database and the screen closes. The users list is shared with the adapter: it is
 * changed in place and the adapter is then told to refresh.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class SearchUserBlockActivity extends QkBackgroundActivity
    implements SearchView.OnQueryTextListener {
    /**
     * Key in the search response that holds one user object; when it is absent the search counts
     * as having no hit.
     */
    private static final String KEY_SEARCH_RESULT = "u";

    private DatabaseHandler dbHandler;
    private User user;
    /**
     * Rows shown by the adapter; this same list is passed to it, so searches clear and refill it
     * instead of assigning a new list.
     */
    private ArrayList<UserListData> users;
    private UserListAdapter searchUserAdapter;
    private ListView listView;
    private TextView noResult;
    final UserListAdapter.OnUserListClickListener onUserListClickListener =
        new UserListAdapter.OnUserListClickListener() {
            @Override
            public void onUserListClick(UserListData userListData) {
                // Ids are compared so a tap on the signed-in user's own row does nothing and they
                // cannot block themselves.
                if (SearchUserBlockActivity.this.user.getId() !=
                    userListData.user.getId()) {
                    getCustomDialog(userListData.user)
                        .build()
                        .show();
                }
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHandler = new DatabaseHandler(this);
        // The launching intent must carry the user id extra; the full user is then loaded from the
        // local database and is needed by the queries below.
        long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);

        setContentView(R.layout.search_user);

        noResult = (TextView) findViewById(R.id.noResultText);
        noResult.setText(R.string.search_no_hits);

        SearchView searchView = (SearchView) findViewById(R.id.searchView1);
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.setOnQueryTextListener(this);

        ArrayList<User> declinedUsers = DeclinedOpponents.getDeclinedOpponents(this);
        ArrayList<User> blockedUsers = dbHandler.getBlockedUsers(user.getId());
        ArrayList<Game> games = dbHandler.getGames(user);

        // Candidates are derived from recently declined opponents, the already blocked users and
        // this user's games.
        ArrayList<User> blockCandidates =
                DeclinedOpponents.getBlockCandidates(declinedUsers, blockedUsers, games);

        users = new ArrayList<UserListData>();
        // A null candidate list leaves the list empty rather than failing.
        if (blockCandidates != null) {
            for (User blockCandidate : blockCandidates) {
                users.add(new UserListData(blockCandidate, UserListData.UserListType.SEARCH));
            }
        }

        listView = (ListView) findViewById(R.id.basicList);
        // Header and footer padding views add a top-margin-sized gap above the first row and below
        // the last.
        listView.addHeaderView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        searchUserAdapter = new UserListAdapter(this, users, onUserListClickListener);
        listView.setAdapter(searchUserAdapter);
    }

    /**
     * Sends the query to the server and, on success, rebuilds the list from the response; API
     * errors are handled by the callback's dialog behaviour.
     */
    private void searchForuser(final String searchString) {
        QkApiWrapper.getInstance(this)
                .searchForUser(searchString)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        JSONObject userJson = responseBody.optJSONObject(KEY_SEARCH_RESULT);

                        List<User> res = new ArrayList<User>();
                        // The response carries at most one user, so res ends up with either zero
                        // or one entry.
                        if (userJson != null) {
                            User user = QkGaeJsonHelper.userFromJson(userJson);
                            res.add(user);
                        }

                        // Hidden here first, then each branch below sets both views' visibility
                        // explicitly.
                        noResult.setVisibility(View.GONE);
                        // Clearing also drops the initial block candidates, so after any search
                        // only search results are shown.
                        SearchUserBlockActivity.this.users.clear();
                        if (res.size() > 0) {
                            noResult.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            for (User blockCandidate : res) {
                                SearchUserBlockActivity.this.users
                                        .add(new UserListData(blockCandidate,
                                                UserListData.UserListType.SEARCH));
                            }
                        } else {
                            // For example, a query with no match gives a response without "u", so
                            // res is empty: the no-hits text shows and the list hides.
                            noResult.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        searchUserAdapter.notifyDataSetChanged();
                    }

                });
    }

    private CustomDialog.Builder getCustomDialog(@NonNull final User user) {
        // Button id 1 cancels, button id 0 confirms the block
        return new CustomDialog.Builder(this)
                .withTitle(R.string.search_block_player)
                .withText(getString(R.string.block_player_mess, user.getName()))
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE,
                        getText(android.R.string.cancel),
                        null,
                        true,
                        false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE,
                        getText(android.R.string.yes),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                blockUser(user);
                            }
                        },
                        true,
                        true);
    }

    /**
     * The block is sent to the server first, and the local record is written only after the server
     * reports success.
     */
    private void blockUser(final User rowUser) {
        QkApiWrapper.getInstance(this)
                .addBlockedUser(rowUser)
                .enqueue(new QkErrorAgnosticCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // Stored against the signed-in user as owner, so getBlockedUsers for that
                        // id includes rowUser from now on.
                        dbHandler.addBlockedUser(SearchUserBlockActivity.this.user, rowUser);
                        // Closing the screen returns the user to the previous screen once the
                        // block is done.
                        finish();
                    }
                });
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false keeps the default behaviour, so typing alone never triggers a search.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Only an explicit submit starts a network search; returning true marks the query as
        // handled.
        searchForuser(query);
        return true;
    }
}
