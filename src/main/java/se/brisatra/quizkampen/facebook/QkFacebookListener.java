package se.brisatra.quizkampen.facebook;

import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;

/**
 * Callbacks of a {@link AbstractFacebookHelper}.
 */
public interface QkFacebookListener {

    /** Logged in to Facebook and got the user's profile; accessToken is the current Facebook token. */
    void facebookLoginSucceeded(String facebookId, String email, String name, String accessToken);

    /** A request for the user's data has started. */
    void fetchUserInfoStart();

    void fetchUserInfoFinished();

    /** The user's Facebook friends (those using the app): their ids, id to name, and as friends. */
    void friendListReceived(List<String> facebookIds, Map<String, String> idToName, List<FacebookFriend> friends);

    /** A Facebook request failed. Always comes after {@link #fetchUserInfoStart()}. */
    void connectionError();

    /** The user cancelled the Facebook login. */
    void onCancel();
}
