/*
 * Lets the signed-in player pick a Facebook friend who also has a game account and start a game
 * against them. onCreate loads the player from the database by the id extra. It then either logs
 * in through FacebookHelper at once or first asks whether to connect. The login callback links the
 * Facebook id to the account through the API, fetches the friend list directly, or asks whether to
 * switch to the newly logged-in Facebook account. The friend ids are sent to the server, and the
 * matching players fill the shared friends list behind the adapter.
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

import com.facebook.AccessToken;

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
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * The player's Facebook friends who play, to challenge one. The Facebook twin of VkFriendsActivity.
 */
public class FacebookFriendsActivity extends QkBackgroundActivity implements QkFacebookListener
{
    /**
     * Key of the JSON array of matching players in the searchForFacebookUsers response; a missing
     * array is treated as no friends.
     */
    private static final String KEY_FB_SEARCH_RESULT = "friends";

    /**
     * Signed-in player, reloaded from the database after the server returns updated user info, so
     * isConnectedToFacebook and getFacebookId reflect the latest link.
     */
    private User user;
    /**
     * Backing list shared with userListAdapter; it is cleared and refilled in place, so the
     * adapter must be notified after each change rather than given a new list.
     */
    private ArrayList<UserListData> friends;
    /**
     * Null until openFacebookConnection runs, which is why onActivityResult, fetchFriendList and
     * removeFacebookConnection check it before use.
     */
    private FacebookHelper facebookHelper;
    private DatabaseHandler dbHandler;

    private ListView listView;
    private UserListAdapter userListAdapter;
    private TextView facebookEmptyView;
    /**
     * Trash button built in initActionBar; the null check before showing it covers a link that
     * succeeds before the button exists.
     */
    private ImageView infoBtn;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dbHandler = new DatabaseHandler(this);
        // The KEY_USER_ID extra must be present, since getExtras() is dereferenced directly.
        long user_id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(user_id);

        setContentView(R.layout.activity_facebook_friends);

        friends = new ArrayList<>();

        facebookEmptyView = (TextView) findViewById(R.id.fbEmptyText);
        facebookEmptyView.setText(R.string.search_no_fb_friends);

        listView = (ListView) findViewById(R.id.fbFriendList);
        // Equal padding views above and below the list keep the first and last rows away from the
        // edges by qk_top_margin.
        listView.addHeaderView(
                new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0)
        );
        listView.addFooterView(
                new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0)
        );

        // The adapter reads friends by reference, so later clear and add calls show up after
        // notifyDataSetChanged.
        userListAdapter = new UserListAdapter(this, friends, onUserListClickListener);
        userListAdapter.setQkHeaderView(new QkHeaderView(this, R.string.search_fb_friends, 0));
        listView.setAdapter(userListAdapter);

        // A player with no linked account is asked first; No closes the screen, Yes starts the
        // same login as the linked case.
        if (user.isConnectedToFacebook())
            openFacebookConnection();
        else
            showConnectToFacebookDialog();
    }

    private void openFacebookConnection()
    {
        // This activity is both the context and the QkFacebookListener, so login results come back
        // through facebookLoginSucceeded, connectionError or onCancel.
        facebookHelper = new FacebookHelper(this);
        facebookHelper.login(this);
    }

    /**
     * Posts show() to the UI thread, so dialogs can be opened from network and login callbacks
     * whatever thread they run on.
     */
    private void showDialog(final CustomDialog dialog)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                dialog.show();
            }
        });
    }

    private void showConnectToFacebookDialog()
    {
        showDialog(new CustomDialog.Builder(this)
                .withTitle(R.string.search_no_fb)
                .withText(R.string.search_want_fb_connect)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no), new View.OnClickListener()
                {
                    public void onClick(@NonNull View v)
                    {
                        finish();
                    }
                }, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes), new View.OnClickListener()
                {
                    public void onClick(@NonNull View v)
                    {
                        openFacebookConnection();
                    }
                }, true, false)
                .build());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook login flow delivers its result here, and forwarding it lets FacebookHelper
        // complete the login; before any login has started, only the superclass handles the
        // result.
        if (facebookHelper != null)
            facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    private final UserListAdapter.OnUserListClickListener onUserListClickListener =
            new UserListAdapter.OnUserListClickListener()
            {
                @Override
                public void onUserListClick(UserListData user2play)
                {
                    SoundHandler.getInstance(FacebookFriendsActivity.this).playSound(FacebookFriendsActivity.this, 2);

                    final User opponent = user2play.user;
                    // Players are compared by account id; choosing one's own account shows an
                    // error dialog instead of opening the game mode selector.
                    if (opponent.getId() != user.getId())
                        QkPermissionsHelper.openGameModeSelector(FacebookFriendsActivity.this, user, opponent, dbHandler);
                    else
                        showDialog(QkHelper.getCustomOkDialog(FacebookFriendsActivity.this,
                                getText(R.string.search_no_split_person),
                                getText(R.string.search_cant_play_yourself)));
                }
            };

    /**
     * Links facebookId to the account on the server, authenticated by the current SDK access
     * token. On success the returned user info is saved, the player is reloaded so it counts as
     * connected, the trash button becomes visible and the friend list is requested. A null id
     * sends nothing.
     */
    private void updateUserWithFacebookId(final String facebookId)
    {
        if (facebookId != null)
        {
            QkApiWrapper
                .getInstance(this)
                .addFacebookId(this, facebookId, AccessToken.getCurrentAccessToken().getToken())
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
            {
                @Override
                protected void onApiSuccess(JSONObject responseBody)
                {
                    QkGaeJsonHelper.saveUserRequest(FacebookFriendsActivity.this, responseBody, dbHandler);
                    // Reloaded after saving so the in-memory player carries the new Facebook id
                    // that facebookLoginSucceeded and initActionBar read.
                    user = dbHandler.getUser(user.getId());

                    if (infoBtn != null)
                        infoBtn.setVisibility(View.VISIBLE);
                    fetchFriendList();
                }
            });
        }
    }

    private void fetchFriendList()
    {
        // Posting to the main looper runs the friends request on the UI thread whichever thread
        // the API callback used; the results arrive in friendListReceived.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (facebookHelper != null)
                    facebookHelper.makeFriendsRequest();
            }
        });
    }

    private void showInfo()
    {
        // Explains how to use another Facebook account: Cancel closes the screen, OK logs out of
        // Facebook through the helper.
        showDialog(new CustomDialog.Builder(this)
                .withTitle(R.string.search_other_fb)
                .withText(R.string.search_logout_fb_explain)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.cancel), new View.OnClickListener()
                {
                    public void onClick(@NonNull View v)
                    {
                        finish();
                    }
                }, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.ok), new View.OnClickListener()
                {
                    public void onClick(@NonNull View v)
                    {
                        facebookHelper.logout();
                    }
                }, true, false)
                .build());
    }

    /**
     * Shown when the Facebook login differs from the id stored for the player: Yes relinks the
     * account to the new id, No opens the logout explanation, and the close button ends the
     * screen.
     */
    private void showSwitchFacebookDialog(final String facebookId, final String name)
    {
        // The XX placeholder in the localized text is replaced by the name of the account now
        // logged in.
        String content = getResources().getString(R.string.search_other_fb_explain).replace("XX", name);

        showDialog(new CustomDialog.Builder(this)
                .withTitle(R.string.search_other_fb)
                .withText(content)
                .setShowClose(true)
                .setCloseListener(new View.OnClickListener()
                {
                    public void onClick(@NonNull View v)
                    {
                        finish();
                    }
                }, false)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no), new View.OnClickListener()
                {
                    public void onClick(@NonNull View v)
                    {
                        showInfo();
                    }
                }, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes), new View.OnClickListener()
                {
                    public void onClick(@NonNull View v)
                    {
                        updateUserWithFacebookId(facebookId);
                    }
                }, true, false)
                .build());
    }

    @Override
    public void facebookLoginSucceeded(String facebookId, String email, String name, String accessToken)
    {
        // Three cases: with no stored link the new id is linked; if the stored id equals the login
        // the friends load; otherwise the player is asked to switch. For example, stored id A with
        // a login as B opens the switch dialog.
        if (!user.isConnectedToFacebook())
            updateUserWithFacebookId(facebookId);
        else if (user.getFacebookId().equals(facebookId))
            fetchFriendList();
        else
            showSwitchFacebookDialog(facebookId, name);
    }

    /**
     * User-info progress callbacks need no handling on this screen.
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
     * Sends every friend id to the server, which answers with the accounts that belong to them.
     * Each returned user takes its real name from facebookNames by its Facebook id and is added as
     * an FB_FRIEND row. The new rows replace the previous contents, so repeated calls add no
     * duplicates.
     */
    @Override
    public void friendListReceived(List<String> facebookIds, final Map<String, String> facebookNames, List<FacebookFriend> facebookFriends)
    {
        QkApiWrapper
                .getInstance(this)
                .searchForFacebookUsers(AccessToken.getCurrentAccessToken().getToken(), facebookIds)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
        {
            @Override
            protected void onApiSuccess(JSONObject responseBody)
            {
                JSONArray jsonFriends = responseBody.optJSONArray(KEY_FB_SEARCH_RESULT);

                // Cleared before the refill even when the array is missing, so an empty answer
                // empties the list.
                friends.clear();
                if (jsonFriends != null)
                {
                    for (int f = 0; f < jsonFriends.length(); f++)
                    {
                        User friend = QkGaeJsonHelper.userFromJson(jsonFriends.optJSONObject(f));
                        // facebookNames maps Facebook id to display name; an id absent from the
                        // map gives a null real name.
                        friend.setRealName(facebookNames.get(friend.getFacebookId()));

                        FacebookFriend facebookFriend = new FacebookFriend(friend, FacebookFriendType.PLAYER);
                        friends.add(new UserListData(facebookFriend.getFriend(), UserListData.UserListType.FB_FRIEND));
                    }
                }

                // Exactly one of the empty text and the list is visible; with zero matching
                // players the no-friends text shows.
                facebookEmptyView.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
                listView.setVisibility(friends.isEmpty() ? View.GONE : View.VISIBLE);

                userListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void connectionError()
    {
        // The error dialog is built and shown on the UI thread; dismissing it in any way ends the
        // activity with its exit transition.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                new CustomDialog.Builder(FacebookFriendsActivity.this)
                        .withTitle(R.string.error_oops_title)
                        .withText(R.string.error_oops_mess)
                        .setDismissListener(new Runnable()
                        {
                            public void run()
                            {
                                supportFinishAfterTransition();
                            }
                        })
                        .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.ok), null, true, true)
                        .build()
                        .show();
            }
        });
    }

    /**
     * Asks before unlinking; No only closes the dialog. After the server confirms, the stored
     * Facebook id is cleared and saved locally, the SDK session is logged out if one was opened,
     * and the screen closes.
     */
    public void removeFacebookConnection()
    {
        showDialog(new CustomDialog.Builder(this)
                .withTitle(R.string.screens_remove_fb_title)
                .withText(R.string.screens_remove_fb_text)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no), null, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes), new View.OnClickListener()
                {
                    public void onClick(@NonNull View v)
                    {
                        QkApiWrapper.getInstance(FacebookFriendsActivity.this).removeFacebookId()
                                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(FacebookFriendsActivity.this)
                        {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody)
                            {
                                user.setFacebookId(null);
                                dbHandler.saveUser(user);
                                if (facebookHelper != null)
                                    facebookHelper.logout();

                                finish();
                            }
                        });
                    }
                }, true, false)
                .build());
    }

    /**
     * Builds the single action-bar button; it stays hidden while no account is linked and is made
     * visible by updateUserWithFacebookId once a link succeeds.
     */
    public void initActionBar()
    {
        infoBtn = new ImageView(this);
        infoBtn.setImageResource(R.drawable.actionbar_trash_selector);

        if (!user.isConnectedToFacebook())
            infoBtn.setVisibility(View.GONE);

        infoBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                removeFacebookConnection();
            }
        });

        ArrayList<ImageView> btnList = new ArrayList<>();
        btnList.add(infoBtn);

        generateActionBar(btnList);
    }

    /**
     * A cancelled Facebook login leaves nothing to show, so the screen closes.
     */
    @Override
    public void onCancel()
    {
        finish();
    }
}
