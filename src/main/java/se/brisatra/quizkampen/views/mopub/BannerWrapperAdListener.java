/*
 * Banner callbacks with empty default bodies, so a subclass overrides only the events it needs;
 * each receives the wrapper that raised it, and failures also carry a wrapped error code.
 */
package se.brisatra.quizkampen.views.mopub;

import android.support.annotation.NonNull;

public abstract class BannerWrapperAdListener
{
	protected void onBannerLoaded(@NonNull AbstractMoPubViewWrapper bannerWrapper){}
	protected void onBannerFailed(@NonNull AbstractMoPubViewWrapper bannerWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {}
	protected void onBannerClicked(@NonNull AbstractMoPubViewWrapper bannerWrapper){}
	protected void onBannerExpanded(@NonNull AbstractMoPubViewWrapper bannerWrapper){}
	protected void onBannerCollapsed(@NonNull AbstractMoPubViewWrapper bannerWrapper){}
}
