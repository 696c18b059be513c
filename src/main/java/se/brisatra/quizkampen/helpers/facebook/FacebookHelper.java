/*
 * Logs the user in with Facebook and reports each step to one QkFacebookListener. A login either
 * reuses an unexpired current token or opens LoginManager's login screen. That login screen
 * reports back only through the callback the constructor registers on mCallbackManager, and it
 * sends a success into fetchUserInfo. The profile request and the friends request each first call
 * fetchUserInfoStart, then answer with either connectionError or their result callback. Friends
 * arrive in pages, which are gathered into lists belonging to that one request.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;

/**
 * Facebook on the SDK: LoginManager login, then the user's profile (/me), or the user's friends (/me/friends).
 */
public class FacebookHelper extends AbstractFacebookHelper {
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");

    private final QkFacebookListener mListener;
    private final CallbackManager mCallbackManager;

    public FacebookHelper(QkFacebookListener listener) {
        mListener = listener;
        mCallbackManager = CallbackManager.Factory.create();
        // LoginManager answers this callback only through mCallbackManager, so nothing here fires
        // unless onActivityResult passes the login activity's result on.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fetchUserInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                mListener.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                // Listeners take connectionError as the end of a fetch (MainActivity dismisses its progress dialog).
                mListener.fetchUserInfoStart();
                mListener.connectionError();
            }
        });
    }

    @Override
    public void login(Activity activity) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A missing or expired token sends the user to the login screen; a valid one skips it and
        // goes straight to the profile request with that token.
        if (token != null && !token.isExpired()) {
            fetchUserInfo(token);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
        }
    }

    private void fetchUserInfo(final AccessToken token) {
        mListener.fetchUserInfoStart();
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                // A failed request gives either a null object or an error on the response; both
                // end the fetch as a connection error.
                if (me == null || response.getError() != null) {
                    mListener.connectionError();
                } else {
                    // Email is read with a null default, so a profile without an email gives null
                    // rather than an empty string, while id and name fall back to empty strings.
                    mListener.facebookLoginSucceeded(me.optString("id"), me.optString("email", null),
                            me.optString("name"), token.getToken());
                }
            }
        });
        Bundle parameters = new Bundle();
        // Names exactly the fields this callback reads from the profile.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Asks Facebook for the user's friends who use the app. Which of them play is up to the server,
     * so the list of friends handed on is empty: the listener searches with the ids.
     */
    @Override
    public void makeFriendsRequest() {
        mListener.fetchUserInfoStart();
        // These lists are made once per call and filled by every page's run of the same callback,
        // so they grow across pages.
        final List<String> ids = new ArrayList<>();
        final Map<String, String> idToName = new HashMap<>();
        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray friends, GraphResponse response) {
                if (friends == null || response.getError() != null) {
                    mListener.connectionError();
                    return;
                }
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject friend = friends.optJSONObject(i);
                    String id = friend.optString("id");
                    ids.add(id);
                    idToName.put(id, friend.optString("name"));
                }
                // One call with friends across three pages runs onCompleted three times; only the
                // last, with no next page, reaches friendListReceived.
                GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                if (next != null) {
                    final GraphRequest.GraphJSONArrayCallback self = this;
                    next.setCallback(new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse nextResponse) {
                            JSONObject page = nextResponse.getJSONObject();
                            // A next page without JSON is passed on as null, which ends the
                            // request as a connection error.
                            self.onCompleted(page != null ? page.optJSONArray("data") : null, nextResponse);
                        }
                    });
                    next.executeAsync();
                    return;
                }
                mListener.friendListReceived(ids, idToName, new ArrayList<FacebookFriend>());
            }
        }).executeAsync();
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this call, login success, cancel and error never reach the listener.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
