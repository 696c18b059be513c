package se.brisatra.quizkampen.views.mopub;

import android.support.annotation.NonNull;

/**
 * Interstitial callbacks with empty default bodies, so subclasses override only what they need.
 * Each passes the wrapper that raised the event, and a failure also passes the wrapped error code.
 */
public abstract class InterstitialWrapperAdListener
{
	protected void onInterstitialLoaded(@NonNull AbstractMoPubInterstitialWrapper interestitialWrapper) {}
	protected void onInterstitialFailed(@NonNull AbstractMoPubInterstitialWrapper interestitialWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {}
	protected void onInterstitialShown(@NonNull AbstractMoPubInterstitialWrapper interestitialWrapper) {}
	protected void onInterstitialClicked(@NonNull AbstractMoPubInterstitialWrapper interestitialWrapper) {}
	protected void onInterstitialDismissed(@NonNull AbstractMoPubInterstitialWrapper interestitialWrapper) {}
}
