package se.brisatra.quizkampen.views.mopub;

import android.content.Context;
import android.view.View;

/**
 * Base for banner wrappers whose delegate is the View placed in the layout. As with the
 * interstitial base, createDelegate runs inside this constructor, before subclass fields are
 * initialised. getView returns that delegate, mLastReport starts empty and forceRefresh does
 * nothing unless overridden.
 */
public abstract class AbstractMoPubViewWrapper
{
	String mLastReport = "";
	View mDelegate;

	AbstractMoPubViewWrapper(Context context)
	{
		mDelegate = createDelegate(context);
	}

	public final View getView()
	{
		return mDelegate;
	}

	protected abstract View createDelegate(Context context);


	public void forceRefresh() {}

	public abstract void setAdUnitId(String s);

	public abstract void loadAd();

	public abstract void destroy();

	public abstract void setBannerAdListener(BannerWrapperAdListener listener);

	public abstract void setAutoRefreshEnabled(boolean enabled);

	public final String getLastReport()
	{
		return mLastReport;
	}

	public abstract void setView(View view, Context context);
}
