// Stand-in for MoPub's Widespace adapter (com.mopub.mobileads.WidespacePermissionCallback), which no registry serves.
// The app's ad wrappers (views/mopub) show no ads, so there is no ad SDK to hand the permission results to.
package com.mopub.mobileads;

public class WidespacePermissionCallback {

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
