/*
 * Banner wrapper whose view is an empty FrameLayout, so it can be placed in a layout and takes no
 * space of its own content. Every other call, including loadAd, setView and the listener, is
 * ignored.
 */
package se.brisatra.quizkampen.views.mopub;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Dummy banner backed by an empty FrameLayout.
 */
public class MoPubViewWrapper extends AbstractMoPubViewWrapper
{
	public MoPubViewWrapper(@NonNull Context context)
	{
		super(context);
	}


	@Override
	public void loadAd()
	{

	}

	@Override
	public void setAdUnitId(@NonNull String s)
	{

	}

	@Override
	public void setBannerAdListener(final BannerWrapperAdListener listener)
	{

	}

	@Override
	public void destroy()
	{

	}

	@Override
	protected View createDelegate(@NonNull final Context context)
	{
		// Created from the base constructor; this is what getView returns.
		return new FrameLayout(context);
	}

	@Override
	public void setView(View view, Context context)
	{

	}

	@Override
	public void setAutoRefreshEnabled(final boolean enabled)
	{

	}
}
