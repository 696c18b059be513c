/*
 * Shows which of the signed-in player's VK friends also play, so one of them can be picked as an
 * opponent. onCreate loads the local user from the database and then starts a VK login through
 * VkHelper, or first asks whether to connect. When the login succeeds, vkLoginSucceeded either
 * links the VK id to the account on the server or compares it with the id already linked, offering
 * to switch if they differ. Both paths end in makeFriendsRequest, which refills the friends list
 * that userListAdapter shows. The action bar's trash button unlinks VK from the account.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.vk.QkVkListener;

/**
 * Registers itself as the QkVkListener given to VkHelper, so login results come back through
 * vkLoginSucceeded and the other listener methods below.
 */
public class VkFriendsActivity extends QkBackgroundActivity implements QkVkListener
{
    /**
     * The local player; it is reloaded from the database after the server accepts a new VK id, so
     * later checks and requests see that id.
     */
    private User user;
    private QkSettingsHelper qkSettingsHelper;

    private AbstractFacebookLoggerDelegate logger;
    public static final String KEY_VK_SEARCH_RESULT = "friends";

    /**
     * Backing list shared with userListAdapter; it is cleared and refilled in place and never
     * replaced, so notifyDataSetChanged is enough to refresh the rows.
     */
    private ArrayList<UserListData> friends;
    /**
     * Stays null until openVkConnection runs, which is why onActivityResult checks it before
     * forwarding.
     */
    private VkHelper vkHelper;
    private DatabaseHandler dbHandler;

    private ListView listView;
    private UserListAdapter userListAdapter;
    private TextView vkEmptyView;
    /**
     * Trash button created in initActionBar; hidden while the account has no VK link and made
     * visible once updateUserWithVkId succeeds.
     */
    private ImageView infoBtn;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dbHandler = new DatabaseHandler(this);
        // The launching intent is expected to carry the local user's id under KEY_USER_ID; that id
        // selects the user record loaded just below.
        long user_id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(user_id);
        qkSettingsHelper = dbHandler.getSettings();

        logger = FacebookLoggerDelegateProvider.newLogger(this);

        setContentView(R.layout.qk_list_with_empty);

        // Accounts already linked to VK go straight to login; others are asked first, and
        // declining closes the screen.
        if (user.isConnectedToVk())
            openVkConnection();
        else
            showConnectToVkDialog();

        friends = new ArrayList<>();

        vkEmptyView = (TextView) findViewById(R.id.noResultText);
        vkEmptyView.setText(R.string.search_no_vk_friends);

        listView = (ListView) findViewById(R.id.basicList);

        // Header and footer padding views of the same top-margin height put equal space above the
        // first row and below the last.
        listView.addHeaderView(
                new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0)
        );

        listView.addFooterView(
                new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0)
        );


        userListAdapter = new UserListAdapter
                (
                        this,
                        friends,
                        onUserListClickListener
                );

        // This title header belongs to the adapter and is separate from the padding header added
        // to the ListView above.
        userListAdapter.setQkHeaderView(
                new QkHeaderView(this, R.string.search_vk_friends, 0)
        );

        listView.setAdapter(userListAdapter);
    }

    /**
     * Each call creates a fresh VkHelper and replaces any earlier one, so onActivityResult
     * forwards to the newest helper; the login result arrives through vkLoginSucceeded.
     */
    private void openVkConnection()
    {
        vkHelper = new VkHelper(this, this);
        vkHelper.login();
    }

    /**
     * Button 0 (yes) starts the VK login and button 1 (no) finishes the activity; showing through
     * runOnUiThread keeps the dialog on the main thread whichever thread calls this.
     */
    private void showConnectToVkDialog()
    {
        CustomDialog d = new CustomDialog.Builder(this)
                .withTitle(R.string.search_no_vk)
                .withText(R.string.search_want_vk_connect)
                .addButton
                        (
                                1,
                                getString(android.R.string.no),
                                new View.OnClickListener()
                                {
                                    public void onClick(@NonNull View v)
                                    {
                                        finish();
                                    }
                                },
                                true,
                                false
                        )
                .addButton
                        (
                                0,
                                getString(android.R.string.yes),
                                new View.OnClickListener()
                                {
                                    public void onClick(@NonNull View v)
                                    {
                                        openVkConnection();
                                    }
                                },
                                true,
                                false
                        )
                .build();

        final CustomDialog dialog = d;
        runOnUiThread
                (
                        new Runnable()
                        {
                            public void run()
                            {
                                dialog.show();
                            }
                        }
                );
    }

    /**
     * Results are forwarded to the helper so it can complete a login it started; before the user
     * agrees to connect there is no helper and nothing is forwarded.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (vkHelper != null)
            vkHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A tap plays sound 2 and then opens game mode selection against the tapped player, unless
     * that player is the local user.
     */
    private final UserListAdapter.OnUserListClickListener onUserListClickListener =
            new UserListAdapter.OnUserListClickListener()
            {
                @Override
                public void onUserListClick(UserListData user2play)
                {
                    SoundHandler.getInstance(VkFriendsActivity.this).playSound(VkFriendsActivity.this, 2);

                    final User opponent = user2play.user;
                    // Ids are compared rather than objects, so the local user's own row is caught
                    // even when it is a separate User instance built from server JSON.
                    if (opponent.getId() != user.getId())
                    {
                        QkPermissionsHelper.openGameModeSelector(VkFriendsActivity.this, user, opponent, dbHandler);
                    } else
                    {
                        final CustomDialog dialog = QkHelper.getCustomOkDialog(
                                VkFriendsActivity.this,
                                getText(R.string.search_no_split_person),
                                getText(R.string.search_cant_play_yourself));

                        runOnUiThread
                                (
                                        new Runnable()
                                        {
                                            public void run()
                                            {
                                                dialog.show();
                                            }
                                        }
                                );
                    }
                }
            };

    /**
     * Sends the VK id together with the current VK access token to the server; a null id sends
     * nothing, so no list is loaded.
     */
    private void updateUserWithVkId(final String vkId)
    {
        if (vkId != null)
        {
            QkApiWrapper
                .getInstance(this)
                .addVkId(this, vkId, VKAccessToken.currentToken().accessToken)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
            {
              @Override
              protected void onApiSuccess(JSONObject responseBody)
              {
                QkGaeJsonHelper.saveUserRequest(VkFriendsActivity.this, responseBody, dbHandler);
                // The server reply is saved first and the user is reloaded afterwards, so
                // fetchFriendList below searches with the newly stored VK id.
                user = dbHandler.getUser(user.getId());

                // The account is linked now, so the trash button for unlinking becomes visible.
                infoBtn.setVisibility(View.VISIBLE);
                fetchFriendList();
              }
            });
        }
    }

    /**
     * Posts makeFriendsRequest to the main looper, so it runs on the UI thread after the current
     * work, whatever thread the caller is on.
     */
    private void fetchFriendList()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                makeFriendsRequest();
            }
        });
    }

    /**
     * Opened by the "no" choice of the switch dialog: cancel finishes the activity, while OK logs
     * out of VK through the helper.
     */
    private void showInfo()
    {
        CustomDialog d = new CustomDialog.Builder(this)
                .withTitle(R.string.search_other_fb)
                .withText(R.string.search_logout_fb_explain)
                .addButton
                        (
                                1,
                                getString(android.R.string.cancel),
                                new View.OnClickListener()
                                {
                                    public void onClick(@NonNull View v)
                                    {
                                        finish();
                                    }
                                },
                                true,
                                false
                        )
                .addButton
                        (
                                0,
                                getString(android.R.string.ok),
                                new View.OnClickListener()
                                {
                                    public void onClick(@NonNull View v)
                                    {
                                        vkHelper.logout();
                                    }
                                },
                                true,
                                false
                        )
                .build();

        final CustomDialog dialog = d;
        runOnUiThread
                (
                        new Runnable()
                        {
                            public void run()
                            {
                                dialog.show();
                            }
                        }
                );
    }

    /**
     * Shown when the VK account that just logged in differs from the one stored for the user; the
     * "XX" placeholder in the explanation is replaced by that account's name.
     */
    private void showSwitchVkDialog(final String vkId, final String name)
    {
        String content = getResources().getString(R.string.search_other_vk_explain).replace("XX", name);

        CustomDialog d = new CustomDialog.Builder(this)
                .withTitle(R.string.search_other_vk)
                .withText(R.string.search_other_vk_explain)
                .withText(content)
                .setShowClose(true)
                .setCloseListener
                        (
                                new View.OnClickListener()
                                {
                                    // Closing the dialog with its close control finishes the
                                    // activity instead of choosing either option.
                                    public void onClick(@NonNull View v)
                                    {
                                        finish();
                                    }
                                },
                                false
                        )
                .addButton
                        (
                                1,
                                getString(android.R.string.no),
                                new View.OnClickListener()
                                {
                                    public void onClick(@NonNull View v)
                                    {
                                        showInfo();
                                    }
                                },
                                true,
                                false
                        )
                .addButton
                        (
                                0,
                                getString(android.R.string.yes),
                                new View.OnClickListener()
                                {
                                    // Yes links the new VK id in place of the stored one through
                                    // updateUserWithVkId, which then loads the friends of that
                                    // account.
                                    public void onClick(@NonNull View v)
                                    {
                                        updateUserWithVkId(vkId);
                                    }
                                },
                                true,
                                false
                        )
                .build();

        final CustomDialog dialog = d;
        runOnUiThread
                (
                        new Runnable()
                        {
                            public void run()
                            {
                                dialog.show();
                            }
                        }
                );
    }

    /**
     * Only called when the user is already linked to VK, so getVkId here is the stored id; a match
     * loads friends directly, a mismatch asks the user what to do.
     */
    private void checkVkIdSameAsLoggedIn(String fid, String name)
    {
        if (user.getVkId().equals(fid))
            fetchFriendList();
        else
            showSwitchVkDialog(fid, name);
    }

    /**
     * The email and token arguments are not used here; later requests read the token from
     * VKAccessToken.currentToken() instead.
     */
    public void vkLoginSucceeded(String vkId, String email, String name, String token)
    {
        if (user.isConnectedToVk())
            checkVkIdSameAsLoggedIn(vkId, name);
        else
            updateUserWithVkId(vkId);
    }

    /**
     * Listener hooks with empty bodies; fetchUserInfoFinished is also called from
     * makeFriendsRequest when the request finishes.
     */
    @Override
    public void fetchUserInfoStart()
    {
    }

    @Override
    public void fetchUserInfoFinished()
    {
    }

    /**
     * The VK-side friend data passed here is ignored; the shown list comes only from the server
     * search in makeFriendsRequest.
     */
    @Override
    public void vkFriendListReceived(List<String> vkAllFriendsList, Map<String, String> vkAllFriendNames, List<VkFriend> vkFriends)
    {
    }

    /**
     * Asks the server which VK friends of user.getVkId() are players. Each entry holding
     * "user_dict" becomes a row and other entries are skipped. For example, three entries of which
     * one has "user_dict" give one row, and the list is shown; none give the empty text.
     */
    public void makeFriendsRequest()
    {
        QkApiWrapper
                .getInstance(this)
                .searchForVkUsers(VKAccessToken.currentToken().accessToken, user.getVkId())
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
        {
            @Override
            protected void onApiSuccess(JSONObject responseBody)
            {
                JSONArray friendsAsJSONObject = responseBody.optJSONArray("friends");

                List<VkFriend> playingFriends = new ArrayList<>();

                // A reply without a "friends" array leaves playingFriends empty and so reaches the
                // empty-state branch below.
                if (friendsAsJSONObject != null)
                {
                    for (int f = 0; f < friendsAsJSONObject.length(); f++)
                    {
                        JSONObject friend = friendsAsJSONObject.optJSONObject(f);

                        String first_name = friend.optString("first_name");
                        String last_name = friend.optString("last_name");

                        if (friend.has("user_dict"))
                        {
                            // This local user shadows the field of the same name, so the field is
                            // not changed by this loop.
                            User user = QkGaeJsonHelper.userFromJson(friend.optJSONObject("user_dict"));
                            // optString gives an empty string for a missing key, so a friend
                            // without a last name becomes "first " with a trailing space.
                            user.setRealName(first_name + " " + last_name);

                            VkFriend vkFriend = new VkFriend(user, VkFriendType.PLAYER);
                            playingFriends.add(vkFriend);
                        }
                    }
                }

                vkEmptyView.setVisibility(View.GONE);
                // Clearing before refilling keeps a repeated search from adding duplicate rows.
                friends.clear();

                if (!playingFriends.isEmpty())
                {
                    vkEmptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    for (VkFriend vkFriend : playingFriends)
                        friends.add(new UserListData(vkFriend.getFriend(), UserListData.UserListType.FB_FRIEND));
                } else
                {
                    vkEmptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }

                // The shared list was changed in place, so the adapter must be told in order to
                // redraw.
                userListAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinish()
            {
                super.onFinish();
                fetchUserInfoFinished();
            }
        });
    }

    /**
     * Shows a generic error dialog on the UI thread; its dismiss listener ends the activity with
     * supportFinishAfterTransition, and the single OK button has no click listener of its own.
     */
    public void connectionError()
    {
        runOnUiThread(
                new Runnable()
                {
                    public void run()
                    {
                        new CustomDialog.Builder(VkFriendsActivity.this)
                                .withTitle(R.string.error_oops_title)
                                .withText(R.string.error_oops_mess)
                                .setDismissListener
                                        (
                                                new Runnable()
                                                {
                                                    public void run()
                                                    {
                                                        supportFinishAfterTransition();
                                                    }
                                                }
                                        )
                                .addButton
                                        (
                                                0,
                                                getString(android.R.string.ok),
                                                null,
                                                true,
                                                true
                                        )
                                .build()
                                .show();
                    }
                });
    }

    /**
     * Asks for confirmation before unlinking; "no" has no click listener. "Yes" asks the server to
     * remove the VK id, and only after that succeeds is the local record changed.
     */
    public void removeVkConnection()
    {
        CustomDialog d = new CustomDialog.Builder(this)
                .withTitle(R.string.search_remove_vk_title)
                .withText(R.string.search_remove_vk_text)
                .addButton
                        (
                                1,
                                getString(android.R.string.no),
                                null,
                                true,
                                false
                        )
                .addButton
                        (
                                0,
                                getString(android.R.string.yes),
                                new View.OnClickListener()
                                {
                                    public void onClick(@NonNull View v)
                                    {
                                        QkApiWrapper.getInstance(VkFriendsActivity.this).removeVkId()
                                                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(VkFriendsActivity.this)
                                        {
                                            @Override
                                            protected void onApiSuccess(JSONObject responseBody)
                                            {
                                                // The local VK id is cleared and saved only after
                                                // the server call succeeds, so a failed request
                                                // leaves the local record still linked.
                                                user.setVkId(null);
                                                dbHandler.saveUser(user);

                                                finish();
                                            }
                                        });
                                    }
                                },
                                true,
                                false
                        )
                .build();

        final CustomDialog dialog = d;
        runOnUiThread
                (
                        new Runnable()
                        {
                            public void run()
                            {
                                dialog.show();
                            }
                        }
                );
    }

    /**
     * Builds the action bar with one trash button that opens removeVkConnection. The button is
     * kept in infoBtn so updateUserWithVkId can show it later, and it starts hidden when the user
     * has no VK link.
     */
    public void initActionBar()
    {
        infoBtn = new ImageView(this);
        infoBtn.setImageResource(R.drawable.actionbar_trash_selector);

        if (!user.isConnectedToVk())
            infoBtn.setVisibility(View.GONE);

        infoBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                removeVkConnection();
            }
        });

        ArrayList<ImageView> btnList = new ArrayList<>();
        btnList.add(infoBtn);

        generateActionBar(btnList);
    }

    /**
     * Cancelling finishes the activity.
     */
    public void onCancel()
    {
        finish();
    }
}
