/*
 * Holds one entry of a share list: an icon and label to display, plus an optional LabeledIntent
 * and Runnable, all set once in the constructor and exposed through read-only getters.
 */
package se.brisatra.quizkampen.adapters;

import android.content.pm.LabeledIntent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class ShareListData
{
	private String mText;
	private Drawable mIcon;
	private Runnable mRunnable;
	private LabeledIntent mIntent;

	/**
	 * Only icon and text are annotated non-null; intent and runnable carry no annotation and are
	 * stored as given.
	 */
	public ShareListData(@NonNull Drawable icon, @NonNull String text, LabeledIntent intent, Runnable runnable)
	{
		mIcon = icon;
		mText = text;
		mIntent = intent;
		mRunnable = runnable;
	}

	public Drawable getIcon()
	{
		return mIcon;
	}

	public String getText()
	{
		return mText;
	}

	public LabeledIntent getIntent()
	{
		return mIntent;
	}

	public Runnable getRunnable()
	{
		return mRunnable;
	}
}
