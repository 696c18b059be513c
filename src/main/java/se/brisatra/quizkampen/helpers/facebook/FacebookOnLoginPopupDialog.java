/*
 * Builds a "challenge friends" popup that either invites the user to sign in to Facebook or lists
 * Facebook friends who also play, and lets the user start a game with one of them. One shared
 * instance is rebound to the current Activity on every getInstance call, which reloads the stored
 * user and rebuilds the dialog. Building the body already starts a Facebook login when the user is
 * linked. Login results arrive through the QkFacebookListener callbacks: a new or confirmed
 * Facebook id leads to a friends request, the friends' ids are sent to the game server, and the
 * players it returns fill the list. A different Facebook account prompts the user to switch the
 * link or log out.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.act.newgame.FacebookFriendType;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

public class FacebookOnLoginPopupDialog implements QkFacebookListener {

    /**
     * Shared across getInstance calls; its fields always describe whichever Activity and user were
     * passed most recently.
     */
    private static FacebookOnLoginPopupDialog instance;

    //Constants
    @Retention(RetentionPolicy.CLASS)
    @IntDef({LAYOUT_ID_BODY, LAYOUT_ID_LIST_ITEM})
    @interface LayoutId {}
    /**
     * Identifiers accepted by getLayoutFor; the LayoutId annotation lets lint flag any other int
     * passed there.
     */
    static final int LAYOUT_ID_BODY = 0;
    static final int LAYOUT_ID_LIST_ITEM = 1;

    //Views
    private CustomDialog mDialog;
    /**
     * Content view returned to the dialog; kept so showInfo can put it back into the signed-out
     * state after a logout.
     */
    private View mRootView;
    /**
     * Image covering the list area in the signed-out state; tapping it starts a Facebook login,
     * just like the sign-in button.
     */
    private ImageView mWall;
    //Facebook views
    private ListView mFacebookListView;
    private TextView mFacebookEmptyView;
    private View mSignInView;

    //IO Helpers
    private QkSettingsHelper mSettingsHelper;
    private DatabaseHandler mDbHandler;
    private AbstractFacebookLoggerDelegate mLogger;

    //Model
    private User mUser;
    /**
     * Id the user was loaded by; mUser is read again from the database once the server has linked
     * a Facebook id.
     */
    private long mUserId;

    private Activity mActivity;

    /**
     * Null until openFacebookConnection first runs; each login attempt replaces it with a new
     * helper that reports back to this instance.
     */
    private AbstractFacebookHelper mFacebookHelper;

    //FACEBOOK
    private List<UserListData> mFriendDataList;
    /**
     * Adapter backed by mFriendDataList; the list is cleared and refilled in place, so the adapter
     * keeps the same reference and only needs notifyDataSetChanged.
     */
    private UserListAdapter mUserListAdapter;

    private FacebookOnLoginPopupDialog() {}

    /**
     * Creates the instance on first use, then rebinds it on every call, so each call builds fresh
     * helpers, reloads the user with that id from the local database and creates a new dialog for
     * the given Activity.
     */
    static FacebookOnLoginPopupDialog getInstance(@NonNull Activity activity, long userId) {
        if (instance == null) instance = new FacebookOnLoginPopupDialog();
        instance.updateInstance(activity, userId);
        return instance;
    }

    /**
     * Order matters: the database handler must exist before the user and settings are read, and
     * the user must be loaded before initDialog, because building the body checks whether that
     * user is linked to Facebook.
     */
    private void updateInstance(@NonNull Activity activity, long userId) {
        mActivity = activity;
        initIOHelpers();
        setUserId(userId);
        initModel();
        initDialog();
    }

    private void initDialog() {
        mDialog = createDialog();
    }

    private void initIOHelpers() {
        mDbHandler = new DatabaseHandler(mActivity);
        mLogger = FacebookLoggerDelegateProvider.newLogger(mActivity);
        mSettingsHelper = mDbHandler.getSettings();
    }

    private void initModel() {
        mUser = mDbHandler.getUser(mUserId);
    }

    private void setUserId(long id) {
        mUserId = id;
    }

    //FACEBOOK PROCEDURE START

    /**
     * Should be called by callee when receiving an activity result.
     *
     * @param requestCode Activity request code
     * @param resultCode Activity result code
     * @param data Activity intent
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results are forwarded only after a login has been started, since the helper is created
        // in openFacebookConnection.
        if (mFacebookHelper != null)
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the body for the dialog.
     *
     * @return the body as a View
     */
    @NonNull
    private View createBody() {
        // Serves only as the parent that resolves the inflated root's layout parameters;
        // attachToRoot is false, and mRootView, not this frame, is returned.
        ViewGroup body = new FrameLayout(mActivity);
        body.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mRootView = mActivity.getLayoutInflater()
                .inflate(R.layout.fragment_dialog_facebook_on_login_popup, body, false);
        mSignInView = mRootView.findViewById(R.id.sign_in);

        // Must run before either branch below, because the signed-out view and the friend list
        // both use the views it looks up.
        initializeBody((ViewGroup) mRootView.findViewById(R.id.body_parent));

        // A linked user goes straight to login so the friend list can load; this starts while the
        // dialog is still being built, before mDialog is assigned.
        if (mUser.isConnectedToFacebook())
            openFacebookConnection(mActivity);
        else
            setUpMockedView(mRootView);

        return mRootView;
    }

    /**
     * Creates the dialog.
     *
     * @return The created dialog
     */
    @NonNull
    private CustomDialog createDialog() {
        // The body is built inside this call, so creating the dialog already triggers the login or
        // the signed-out setup from createBody; closing logs a popup-closed event.
        return new CustomDialog.Builder(mActivity)
                .withTitle(R.string.challenge_friends)
                .withBody(createBody())
                .setShowClose(true)
                .setCancelable(true)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FbEventsHelper.facebookOnLoginPopupClosed(mLogger, mSettingsHelper);
                    }
                }, false)
                .build();
    }

    /**
     * Shows the signed-out state: wall image and styled sign-in button visible, list and empty
     * text hidden, and both the button and the wall start a login. Used at build time for unlinked
     * users and again after a logout in showInfo.
     */
    private void setUpMockedView(View root) {
        Context ctx = root.getContext();
        mWall.setVisibility(View.VISIBLE);
        styleSignInButtonText((TextView) mSignInView);
        mSignInView.setVisibility(View.VISIBLE);
        mSignInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebookConnection(mActivity);
            }
        });
        mFacebookEmptyView.setVisibility(View.GONE);
        mFacebookListView.setVisibility(View.GONE);
        mWall.setImageDrawable(ContextCompat
                .getDrawable(ctx, R.drawable.facebook_on_login_popup_not_signed_in));
    }

    private void styleSignInButtonText(@NonNull TextView button) {
        FeoGraphicsHelper.addFacebookOnLoginPopupLoginButtonStyle(button);

    }

    /**
     * Picks the layout variant that matches the stored font size; for example, LAYOUT_ID_LIST_ITEM
     * with font size 2 gives qk_list_user_item_no_attr_large. A font size outside 0 to 2, or an id
     * other than the two constants, throws IllegalArgumentException.
     */
    @LayoutRes
    private int getLayoutFor(@NonNull Context ctx, @LayoutId int id) {
        // font size identifiers: 0 = small, 1 = normal, 2 = large
        int fontSize = QkSettingsHelper.getFontSize(ctx);
        @LayoutRes int res;

        switch (id) {
            case LAYOUT_ID_BODY:
                switch (fontSize) {
                    case 0:
                        res = R.layout.qk_list_with_empty_no_attr_small;
                        break;
                    case 1:
                        res = R.layout.qk_list_with_empty_no_attr_normal;
                        break;
                    case 2:
                        res = R.layout.qk_list_with_empty_no_attr_large;
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognized font size identifier " + fontSize);
                }
                break;
            case LAYOUT_ID_LIST_ITEM:
                switch (fontSize) {
                    case 0:
                        res = R.layout.qk_list_user_item_no_attr_small;
                        break;
                    case 1:
                        res = R.layout.qk_list_user_item_no_attr_normal;
                        break;
                    case 2:
                        res = R.layout.qk_list_user_item_no_attr_large;
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognized font size identifier " + fontSize);
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal view type " + id);
        }

        return res;
    }

    /**
     * Initializes the body for the dialog.
     *
     * @param body ViewGroup to create the view in
     */
    private void initializeBody(@NonNull ViewGroup body) {
        // Inflates with attachToRoot true, so the returned view is body itself and the lookups
        // below search all of the attached content.
        View bodyView = mActivity.getLayoutInflater().inflate(getLayoutFor(mActivity, LAYOUT_ID_BODY), body, true);
        mWall = (ImageView) body.findViewById(R.id.sign_in_touch_wall);
        mWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebookConnection(mActivity);
            }
        });

        // Created fresh for each body; the adapter below holds this same list, which
        // friendListReceived clears and refills.
        mFriendDataList = new ArrayList<>();

        mFacebookEmptyView = (TextView) bodyView.findViewById(R.id.noResultText);
        mFacebookEmptyView.setText(R.string.search_no_fb_friends);

        mFacebookListView = (ListView) bodyView.findViewById(R.id.basicList);
        // Rows use the item layout chosen by font size; tapping a row either turns down the user's
        // own entry or starts a game against that friend.
        mUserListAdapter = new FacebookPopupUserListAdapter(mActivity, mFriendDataList,
                new UserListAdapter.OnUserListClickListener() {
                    @Override
                    public void onUserListClick(UserListData userListData) {
                        SoundHandler.getInstance(mActivity).playSound(mActivity, 2);
                        final User opponent = userListData.user;
                        // A row holding the signed-in user's own id gets an explanatory dialog
                        // instead of a game.
                        if (opponent.getId() == mUser.getId()) {
                            final CustomDialog dialog = QkHelper.getCustomOkDialog(mActivity,
                                    mActivity.getText(R.string.search_no_split_person),
                                    mActivity.getText(R.string.search_cant_play_yourself));
                            // Showing is posted to the main looper, so it happens on the UI thread
                            // after this click handler returns.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.show();
                                }
                            });
                        } else {
                            // The started-game event is logged before the mode selector opens, so
                            // it is recorded even when openGameModeSelector returns false.
                            FbEventsHelper.startedGame(
                                    mLogger,
                                    mSettingsHelper, FbEventsHelper.StartedGameValues.FACEBOOK_FRIEND);

                            // The confirmation popup appears only when openGameModeSelector
                            // reports true.
                            if (QkPermissionsHelper.openGameModeSelector(mActivity, mUser, opponent, mDbHandler)) {
                                showFriendChallengedPopup(opponent.getName());
                            }
                        }
                    }
                }, getLayoutFor(mActivity, LAYOUT_ID_LIST_ITEM));
        mFacebookListView.setAdapter(mUserListAdapter);
    }

    /**
     * Show a popup that challenged the given friend on Facebook
     *
     * @param friendName The name of the friend we challenged
     */
    private void showFriendChallengedPopup(final String friendName) {
        QkHelper.showCustomOkDialog(mActivity,
                mActivity.getText(R.string.friend_challenged_title),
                mActivity.getString(R.string.friend_challenged_body, friendName));
    }

    /**
     * Show the dialog if it should be shown
     */
    public void showIfShould(@NonNull Context ctx) {
        // Only the PIXDUEL product shows this popup; for other products the dialog is still built,
        // and a login may still start, but nothing is displayed.
        if (shouldShow(ctx)) {
            mDialog.show();
        }
    }

    /**
     * @param ctx The context the dialog should be shown in.
     * @return true if the dialog should be shown, false otherwise.
     */
    private boolean shouldShow(@NonNull Context ctx) {
        return ProductHelper.getProduct(ctx) == ProductHelper.PRODUCT_PIXDUEL;
    }

    /**
     * Each call creates a new helper, which becomes the target of onActivityResult and
     * fetchFriendList.
     */
    private void openFacebookConnection(@NonNull Activity act) {
        mFacebookHelper = new FacebookHelper(this);
        mFacebookHelper.login(act);
    }

    @Override
    public void facebookLoginSucceeded(String facebookId, String email, String facebookName, String
            facebookAccessToken) {
        // A linked user must have logged in with the same Facebook account before friends load;
        // for an unlinked user this account is first linked on the server, and friends load after
        // that.
        if (mUser.isConnectedToFacebook()) {
            checkFacebookIdSameAsLoggedIn(facebookId, facebookName, true);
        } else {
            updateUserWithFacebookId(facebookId, true);
        }
    }

    /**
     * Fetch the friend list from Facebook and search for local friends.
     */
    private void fetchFriendList() {
        // Posted to the main looper so the friends request starts on the UI thread; the null check
        // guards against mFacebookHelper not being set.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (mFacebookHelper != null) mFacebookHelper.makeFriendsRequest();
            }
        });
    }

    /**
     * When the ids match, the friend list loads only if doIt is true; a different id asks whether
     * to switch the linked account.
     */
    private void checkFacebookIdSameAsLoggedIn(final String fid, final String facebookName,
                                               final boolean doIt) {
        if (mUser.getFacebookId().equals(fid)) {
            if (doIt) fetchFriendList();
        } else {
            showSwitchFacebookDialog(fid, facebookName);
        }
    }

    /**
     * Explains how to log out of the other Facebook account: OK logs out through the helper and
     * returns the popup to its signed-out view, while closing dismisses the whole popup through
     * onCancel.
     */
    private void showInfo() {
        final CustomDialog customDialog = new CustomDialog.Builder(mActivity)
                .withTitle(R.string.search_other_fb)
                .withText(R.string.search_logout_fb_explain)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, mActivity.getText(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        mFacebookHelper.logout();
                        setUpMockedView(mRootView);
                    }
                }, true, false)
                .setShowClose(true)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        onCancel();
                    }
                }, false)
                .build();
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                customDialog.show();
            }
        });
    }

    /**
     * Asks whether to link the newly logged-in account: yes relinks it on the server and loads
     * friends, no shows the logout explanation, and close dismisses the popup.
     */
    private void showSwitchFacebookDialog(final String fid, String facebookName) {
        String text = mActivity.getResources().getString(R.string.search_other_fb_explain);
        // The localized text carries an "XX" placeholder, which is replaced literally with the
        // account's name.
        text = text.replace("XX", facebookName);
        final CustomDialog customDialog = new CustomDialog.Builder(mActivity)
                .withTitle(R.string.search_other_fb)
                .withText(text)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, mActivity.getText(android.R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        showInfo();
                    }
                }, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, mActivity.getText(android.R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        updateUserWithFacebookId(fid, true);
                    }
                }, true, false)
                .setShowClose(true)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        onCancel();
                    }
                }, false)
                .build();
        // Posted to the main looper so it shows on the UI thread, whichever thread delivered the
        // login result.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                customDialog.show();
            }
        });
    }

    /**
     * A null facebookId does nothing. Otherwise the id and the current access token go to the
     * server; on success the response is stored locally and mUser is reloaded, so later checks of
     * isConnectedToFacebook and getFacebookId see the new link before friends are fetched.
     */
    private void updateUserWithFacebookId(final String facebookId, final boolean fetchFriendList) {
        if (facebookId != null) {
            QkApiWrapper.getInstance(mActivity).addFacebookId(
                    mActivity, facebookId, AccessToken.getCurrentAccessToken().getToken())
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(mActivity) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    QkGaeJsonHelper.saveUserRequest(mActivity, responseBody, mDbHandler);
                    mUser = mDbHandler.getUser(mUser.getId());
                    if (fetchFriendList)
                        fetchFriendList();
                }
            });
        }
    }

    @Override
    public void fetchUserInfoStart() {
    }

    @Override
    public void fetchUserInfoFinished() {
    }

    /**
     * Sends the friends' Facebook ids to the game server and shows the accounts it returns;
     * fidNameMap maps each Facebook id to the display name used as that player's real name.
     */
    @Override
    public void friendListReceived(List<String> facebookIdList,
                                   final Map<String, String> fidNameMap, List<FacebookFriend> list) {
        QkApiWrapper.getInstance(mActivity).searchForFacebookUsers(
                AccessToken.getCurrentAccessToken().getToken(), facebookIdList)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(mActivity) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                JSONArray jsonFriends = responseBody.optJSONArray("friends");
                List<FacebookFriend> playingFriends = new ArrayList<>();

                if (jsonFriends != null) {
                    for (int i = 0; i < jsonFriends.length(); i++) {
                        JSONObject jsonFriend = jsonFriends.optJSONObject(i);

                        User friend = QkGaeJsonHelper.userFromJson(jsonFriend);
                        // Facebook ids missing from fidNameMap leave the real name null.
                        friend.setRealName(fidNameMap.get(friend.getFacebookId()));

                        playingFriends.add(new FacebookFriend(friend, FacebookFriendType.PLAYER));
                    }
                }

                // Any answer, even an empty one, ends the signed-out state, so the wall and
                // sign-in button are hidden.
                mWall.setVisibility(View.GONE);
                mSignInView.setVisibility(View.GONE);

                mFacebookEmptyView.setVisibility(View.GONE);

                // Earlier results are replaced, not appended to; with no players the empty text is
                // shown instead of the list.
                mFriendDataList.clear();

                if (!playingFriends.isEmpty()) {
                    mFacebookEmptyView.setVisibility(View.GONE);
                    mFacebookListView.setVisibility(View.VISIBLE);
                    for (FacebookFriend friend : playingFriends) {
                        mFriendDataList.add(new UserListData(
                                friend.getFriend(),
                                UserListData.UserListType.FB_FRIEND_ON_POPUP));
                    }
                } else {
                    mFacebookEmptyView.setVisibility(View.VISIBLE);
                    mFacebookListView.setVisibility(View.GONE);
                }

                // Needed because the adapter's backing list was changed in place.
                mUserListAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinish() {
                // super keeps the base callback's finish handling, then the listener's own finish
                // hook runs.
                super.onFinish();
                fetchUserInfoFinished();
            }
        });
    }

    @Override
    public void connectionError() {
        // Built and shown directly rather than posted to the main looper; the OK button has no
        // extra listener.
        new CustomDialog.Builder(mActivity)
                .withTitle(mActivity.getString(R.string.error_oops_title))
                .withText(mActivity.getString(R.string.error_oops_mess))
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, mActivity.getText(android.R.string.ok), null, true, false)
                .build()
                .show();
    }

    //FACEBOOK PROCEDURE FINISH

    @Override
    public void onCancel() {
        // Dismisses the main popup; the close buttons of the switch and logout dialogs also end up
        // here.
        mDialog.dismiss(false);
    }

}
