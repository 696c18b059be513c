/*
 * Shows one popup view centred inside a full-screen dimmed FrameLayout added to the activity's
 * content view. showPopup detaches the view from any old parent, wraps it, fades the layer in and
 * scales the popup up. closePopup clears the popup, darkenView and listener fields at once and
 * detaches the views only after the scale-out ends. These fields are non-null only while a popup
 * is up. The listener hears inserted, visible, hiding and hidden, and on back it first hears
 * canceled.
 */
package se.brisatra.quizkampen.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/*
 * Shows one popup view at a time over the activity's content, on a darkened background that takes the touches.
 */
public class FeoPopupHandler
{
	private static final int DURATION = 250;
	/**
	 * Alpha 170 of 255 is about 67% black; the normal value of 110 is about 43%.
	 */
	private static final int DARKEN_CUSTOM = Color.argb(170, 0, 0, 0);
	private static final int DARKEN_NORMAL = Color.argb(110, 0, 0, 0);

	public interface PopupListener
	{
		void inserted();

		void visible();

		void hiding();

		void hidden(boolean popupWasActive);

		void canceled();
	}

	private final Context context;
	private FrameLayout darkenView;
	private View popup;
	private PopupListener listener;
	/**
	 * Read only when the next popup is built; changing it does not recolour a layer already shown.
	 */
	private int darkenColor = DARKEN_NORMAL;

	public FeoPopupHandler(Context context)
	{
		this.context = context;
	}

	public void setCustomDarkenViewBackground()
	{
		darkenColor = DARKEN_CUSTOM;
	}

	public void setNormalDarkenViewBackground()
	{
		darkenColor = DARKEN_NORMAL;
	}

	public boolean hasPopup()
	{
		return popup != null;
	}

	public void showPopup(View view)
	{
		showPopup(view, null);
	}

	public void showPopup(final View view, PopupListener popupListener)
	{
		// A popup already up is dropped at once, with no animation; its listener gets hiding and
		// then hidden(false).
		if (popup != null)
			remove(false);
		// The context must be an Activity, or this cast throws a ClassCastException.
		ViewGroup root = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		darkenView = new FrameLayout(context);
		darkenView.setBackgroundColor(darkenColor);
		// Being clickable makes the dim layer consume taps, so they do not fall through to the
		// views beneath it.
		darkenView.setClickable(true);
		// A view may have only one parent; addView below would throw an IllegalStateException if
		// this one were still attached.
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		darkenView.addView(view, lp);
		root.addView(darkenView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		popup = view;
		listener = popupListener;
		view.setVisibility(View.VISIBLE);
		if (listener != null)
			listener.inserted();
		darkenView.startAnimation(AnimationFactory.fadeInAnimation(DURATION, 0));
		Animation in = AnimationFactory.scaleInAnimation(DURATION, null);
		in.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				clearAnimationLater(view);
				// The popup == view check skips visible when this popup was closed or replaced
				// before its scale-in finished.
				if (popup == view && listener != null)
					listener.visible();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		view.startAnimation(in);
	}

	/* Closes the popup shown (if any) with an animation */
	public void closePopup()
	{
		if (popup == null)
			return;
		final View view = popup;
		final FrameLayout darken = darkenView;
		final PopupListener l = listener;
		// Clearing the fields before the animation makes hasPopup false at once, and a new
		// showPopup during the exit cannot touch this one; the final locals carry its state.
		popup = null;
		darkenView = null;
		listener = null;
		if (l != null)
			l.hiding();
		Animation out = AnimationFactory.scaleOutAnimation(DURATION, null);
		// fillAfter holds the popup at zero scale until detach removes it, so it does not pop back
		// to full size for a frame.
		out.setFillAfter(true);
		out.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Posted so the views are removed after this animation callback returns, not while
				// the framework is still drawing them.
				darken.post(new Runnable()
				{
					@Override
					public void run()
					{
						detach(view, darken);
						if (l != null)
							l.hidden(true);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		Animation fade = AnimationFactory.fadeOutAnimation(DURATION, 0);
		fade.setFillAfter(true);
		darken.startAnimation(fade);
		view.startAnimation(out);
	}

	/* Back closes the popup shown; false when there is none */
	public boolean onBackPressed()
	{
		if (popup == null)
			return false;
		// canceled comes first; closePopup then calls hiding, and hidden(true) once the exit
		// animation is over.
		if (listener != null)
			listener.canceled();
		closePopup();
		return true;
	}

	/**
	 * Removes the popup at once, with no animation; popup and darkenView must be non-null, because
	 * detach dereferences both.
	 */
	private void remove(boolean wasActive)
	{
		View view = popup;
		PopupListener l = listener;
		detach(view, darkenView);
		popup = null;
		darkenView = null;
		listener = null;
		if (l != null)
		{
			l.hiding();
			l.hidden(wasActive);
		}
	}

	private static void detach(View view, FrameLayout darken)
	{
		view.clearAnimation();
		darken.clearAnimation();
		darken.removeView(view);
		// The parent check lets detach run even when the layer has already left the content view.
		if (darken.getParent() instanceof ViewGroup)
			((ViewGroup) darken.getParent()).removeView(darken);
	}

	private static void clearAnimationLater(final View view)
	{
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				view.clearAnimation();
			}
		});
	}
}
