/*
 * Starts a VK access-token tracker and then initialises the VK SDK with the given context. The
 * tracker's change callback does nothing with the old or new token.
 */
package se.brisatra.quizkampen.helpers.vk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

/**
* Interface and implementation for the VK SDK subsystem
*/
public class VkSdkDelegate {

	VKAccessTokenTracker mVkAccessTokenTracker = new VKAccessTokenTracker() {
		@Override
		public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {

		}
	};

	public void sdkInitialize(@NonNull final Context context) {
		mVkAccessTokenTracker.startTracking();
		VKSdk.initialize(context);
	}
}
