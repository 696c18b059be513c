/*
 * Base for interstitial ad wrappers that hide the real ad object behind an untyped delegate and a
 * fixed set of abstract calls. The constructor calls createDelegate, so subclasses run it before
 * their own fields are initialised and must not rely on them there. mLastReport starts empty and
 * is package-private, so only classes in this package can set what getLastReport returns;
 * forceRefresh defaults to doing nothing.
 */
package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;

import java.util.Map;

public abstract class AbstractMoPubInterstitialWrapper
{
	String mLastReport = "";
	final Object mDelegate;

	AbstractMoPubInterstitialWrapper(Activity activity, String adUnitId)
	{
		mDelegate = createDelegate(activity, adUnitId);
	}

	public final Object getDelegate()
	{
		return mDelegate;
	}

	protected abstract Object createDelegate(Activity activity, String adUnitId);

	public void forceRefresh() {}

	public abstract void load();

	public abstract boolean show();

	public abstract void destroy();

	public abstract boolean isReady();

	public abstract void setInterstitialAdListener(InterstitialWrapperAdListener newAdListener);

	public abstract void setLocalExtras(Map<String, Object> localExtras);

	public abstract boolean isTakeover();

	public abstract void setIstakeOver(boolean takeOver);

	public abstract void onInterstitialShown();

	public abstract void setInterstitialListener(Object listener);

	public final String getLastReport()
	{
		return mLastReport;
	}
}
