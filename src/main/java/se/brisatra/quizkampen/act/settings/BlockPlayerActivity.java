/*
 * Lists the user's blocked players from the local database behind a first row that opens the
 * blocking search. loadBlockedUsers rebuilds the list on each onResume, so players blocked on the
 * search screen appear on return. A toggled-button tap sends an unblock request. On success it
 * removes the relation locally and rebuilds the list again. The adapter shares the users list, so
 * every rebuild ends with notifyDataSetChanged.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.EditUserModeClick;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * The blocked players: unblock one, or open SearchUserBlockActivity to block another.
 */
public class BlockPlayerActivity extends QkBackgroundActivity {
    private DatabaseHandler dbHandler;
    private User user;
    /**
     * Shared by reference with the adapter and only ever cleared and refilled, never replaced, so
     * the adapter always sees the current rows.
     */
    private final ArrayList<UserListData> users = new ArrayList<>();
    private UserListAdapter userListAdapter;

    private final UserListAdapter.OnUserListClickListener onUserListClickListener =
            new UserListAdapter.OnUserListClickListener() {
                @Override
                public void onUserListClick(UserListData userListData) {
                    // Only the BLOCK_BUTTON row acts in this listener; taps on blocked-user rows
                    // do nothing here.
                    if (userListData.type == UserListData.UserListType.BLOCK_BUTTON) {
                        SoundHandler.getInstance(BlockPlayerActivity.this).playSound(BlockPlayerActivity.this, 2);

                        Intent intent = new Intent(BlockPlayerActivity.this, SearchUserBlockActivity.class);
                        // The current user's id is passed on under the same key this screen was
                        // opened with.
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        startActivity(intent);
                    }
                }
            };

    private final EditUserModeClick editUserModeClick = new EditUserModeClick() {
        @Override
        public void onToggledButtonClick(View view, final User blockedUser) {
            QkApiWrapper.getInstance(BlockPlayerActivity.this).removeBlockedUser(blockedUser)
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(BlockPlayerActivity.this) {
                        @Override
                        protected void onApiSuccess(JSONObject responseBody) {
                            // The local relation is removed only after the server confirms. The
                            // list is then rebuilt from the database, so the unblocked row
                            // disappears.
                            dbHandler.removeBlockedUser(user.getId(), blockedUser.getId());
                            loadBlockedUsers();
                        }
                    });
        }

        @Override
        public void onUnToggledButtonClick(View view, User blockedUser) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHandler = new DatabaseHandler(this);
        // The user is read from the local database; loadBlockedUsers and the click handlers all
        // use its id.
        user = dbHandler.getUser(getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID));

        setContentView(R.layout.activity_block_player);

        ListView listView = (ListView) findViewById(R.id.blockedList);
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        userListAdapter = new UserListAdapter(this, users, onUserListClickListener);
        // The first call hands the adapter the toggle callbacks; the second selects TOGGLED_MODE
        // for the rows.
        userListAdapter.setEditMode(editUserModeClick);
        userListAdapter.setEditMode(EditUserModeClick.TOGGLED_MODE);
        listView.setAdapter(userListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate covers both the first display and the return from
        // SearchUserBlockActivity with new blocks.
        loadBlockedUsers();
    }

    private void loadBlockedUsers() {
        users.clear();
        // The action row always comes first, so the list has one row even when nobody is blocked.
        users.add(new UserListData(UserListData.UserListType.BLOCK_BUTTON));
        ArrayList<User> blockedUsers = dbHandler.getBlockedUsers(user.getId());
        // A null result from the database is treated as no blocked users.
        for (User blockedUser : blockedUsers != null ? blockedUsers : new ArrayList<User>()) {
            users.add(new UserListData(blockedUser, UserListData.UserListType.BLOCKED));
        }
        userListAdapter.notifyDataSetChanged();
    }
}
