package se.brisatra.quizkampen.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Facebook login, friends request and logout, answering a {@link QkFacebookListener}.
 */
public abstract class AbstractFacebookHelper {

    public abstract void login(Activity activity);

    public abstract void logout();

    /** Hands the result of Facebook's login activity back to the SDK. */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void makeFriendsRequest();
}
