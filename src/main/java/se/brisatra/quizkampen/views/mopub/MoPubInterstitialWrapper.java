/*
 * Interstitial wrapper that does nothing: its delegate is a plain Object, loading, listeners,
 * extras and destroy are ignored, and show, isReady and isTakeover all return false.
 */
package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;

import java.util.Map;

/**
 * Dummy interstitial that does nothing.
 */
public class MoPubInterstitialWrapper extends AbstractMoPubInterstitialWrapper
{
	public MoPubInterstitialWrapper(Activity activity, String adUnitId)
	{
		super(activity, adUnitId);
	}


	@Override
	public void load()
	{

	}

	@Override
	public boolean show()
	{
		// Returning false lets callers see that no ad was shown.
		return false;
	}

	@Override
	public void destroy()
	{

	}

	@Override
	public boolean isReady()
	{
		// Never ready, since load does nothing.
		return false;
	}

	@Override
	public void setInterstitialAdListener(final InterstitialWrapperAdListener newAdListener)
	{

	}

	@Override
	public void setLocalExtras(final Map<String, Object> extras)
	{

	}

	@Override
	protected Object createDelegate(Activity activity, String adUnitId)
	{
		return new Object();
	}

	@Override
	public boolean isTakeover()
	{
		return false;
	}

	@Override
	public void setIstakeOver(boolean takeOver)
	{

	}

	@Override
	public void onInterstitialShown()
	{

	}

	@Override
	public void setInterstitialListener(Object listener)
	{

	}
}
