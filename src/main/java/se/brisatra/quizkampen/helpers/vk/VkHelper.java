/*
 * Wraps VK SDK login for an activity and reports the user id, email and access token to a
 * QkVkListener. If a session already exists, login reports the current token at once. Otherwise it
 * starts VKSdk.login, whose result comes back through onActivityResult, so the hosting activity
 * must forward its results there for the listener to hear of a new login.
 */
package se.brisatra.quizkampen.helpers.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.Locale;

import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.vk.QkVkListener;

public class VkHelper {
    private final Activity mActivity;
    private final QkVkListener mListener;

    public VkHelper(@NonNull final Activity activity, @NonNull final QkVkListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * True for PRODUCT_PIXDUEL when the default locale's country, lower-cased with '_' and '-'
     * removed, contains "ru" (e.g. "RU" becomes "ru"). Also true for PRODUCT_QUIZKAMPEN when
     * QkLanguageHelper.isRussianVersion says so.
     */
    public static boolean shouldShowVk(@NonNull final Context context) {
        return  (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL && Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH).replace("_", "").replace("-", "").contains("ru"))
                || (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN && QkLanguageHelper.isRussianVersion(context));
    }

    public void login() {
        if (!VKSdk.isLoggedIn()) {
            VKSdk.login(mActivity);
        } else {
            mListener.vkLoginSucceeded(VKAccessToken.currentToken().userId, VKAccessToken.currentToken().email, "", VKAccessToken.currentToken().accessToken);
        }
    }

    public void logout() {
        VKSdk.logout();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken vkAccessToken) {
                    // Forwards the new token's fields in the same order and with the same empty
                    // third argument as login uses for an existing session.
                    mListener.vkLoginSucceeded(vkAccessToken.userId, vkAccessToken.email, "", vkAccessToken.accessToken);
            }

            @Override
            public void onError(VKError vkError) {

            }
        });
    }

    public void makeFriendsRequest() {
    }
}
