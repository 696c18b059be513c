/*
 * Builds view animations and starts some of them directly. flipTransition pairs two FlipAnimation
 * halves on a ViewAnimator. The outgoing child turns from 0 to 90 degrees over the first 250 ms.
 * The incoming child turns from -90 to 0 after a 250 ms start offset, so the card is edge-on at
 * the moment the two halves meet. The other factories wrap Android's alpha, translate and scale
 * animations through timed, and the fade and slide helpers attach SimpleListener subclasses that
 * change visibility at the start or end of an animation.
 */
package se.brisatra.quizkampen.views;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewAnimator;

import se.brisatra.quizkampen.act.game.AnimationDirection;

/*
 * Ready-made view animations (3D card flip after Ephraim Tekle's AnimationFactory, fades, slides, scales).
 */
public class AnimationFactory
{
	/**
	 * slideIn calls inserted synchronously, right after making the view visible and before the
	 * animation starts, and calls visible from onAnimationEnd.
	 */
	public interface VisibilityListener
	{
		void inserted();

		void visible();

		void hidden();
	}

	/**
	 * The first view leaves at 90 degrees and the second arrives from -90 degrees, so both halves
	 * are edge-on, and so unseen, where they meet.
	 */
	public enum FlipDirection
	{
		LEFT_RIGHT;

		public float getStartDegreeForFirstView()
		{
			return 0;
		}

		public float getEndDegreeForFirstView()
		{
			return 90;
		}

		public float getStartDegreeForSecondView()
		{
			return -90;
		}

		public float getEndDegreeForSecondView()
		{
			return 0;
		}
	}

	/**
	 * Total flip time in milliseconds; each of the two halves gets half of it, 250 ms.
	 */
	private static final int FLIP_DURATION = 500;

	/* Rotates a view around its vertical centre line */
	private static class FlipAnimation extends Animation
	{
		/**
		 * from and to are Y-axis rotation angles in degrees; cx and cy are the animated view's own
		 * centre, set in initialize before any frame is drawn.
		 */
		private final float from, to;
		private float cx, cy;
		private Camera camera;

		FlipAnimation(float from, float to)
		{
			this.from = from;
			this.to = to;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
			// The pivot comes from the view's own size, not the parent's, so the view turns about
			// its own vertical centre line.
			cx = width / 2f;
			cy = height / 2f;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float t, Transformation trans)
		{
			// Writes into the Transformation's own matrix, which the framework then applies to the
			// view for this frame.
			Matrix m = trans.getMatrix();
			camera.save();
			// The angle moves linearly with the already interpolated t; for from -90 and to 0, t =
			// 0.5 gives -45 degrees.
			camera.rotateY(from + (to - from) * t);
			// save and restore keep the rotation from piling up on the reused Camera across
			// frames.
			camera.getMatrix(m);
			camera.restore();
			// preTranslate moves the centre to the origin before the rotation and postTranslate
			// moves it back afterwards; without both, the view would swing about its left edge.
			m.preTranslate(-cx, -cy);
			m.postTranslate(cx, cy);
		}
	}

	/* Flips the animator to its next child; the listener hears about the incoming half */
	public static void flipTransition(ViewAnimator animator, FlipDirection dir, Animation.AnimationListener listener)
	{
		Animation out = new FlipAnimation(dir.getStartDegreeForFirstView(), dir.getEndDegreeForFirstView());
		out.setDuration(FLIP_DURATION / 2);
		// The outgoing half accelerates and the incoming half decelerates, so the motion is
		// fastest at the edge-on moment.
		out.setInterpolator(new AccelerateInterpolator());
		Animation in = new FlipAnimation(dir.getStartDegreeForSecondView(), dir.getEndDegreeForSecondView());
		in.setDuration(FLIP_DURATION / 2);
		// The offset equals the outgoing half's duration, so the incoming half starts just as the
		// outgoing one ends.
		in.setStartOffset(FLIP_DURATION / 2);
		in.setInterpolator(new DecelerateInterpolator());
		// Only the incoming half reports to the listener, so onAnimationEnd marks the end of the
		// whole flip.
		in.setAnimationListener(listener);
		animator.setOutAnimation(out);
		animator.setInAnimation(in);
		// showNext starts both the out and in animations at once; the start offset is what
		// sequences them.
		animator.showNext();
	}

	/**
	 * A null interpolator leaves the animation's default interpolator in place.
	 */
	private static Animation timed(Animation a, long duration, Interpolator interpolator)
	{
		a.setDuration(duration);
		if (interpolator != null)
			a.setInterpolator(interpolator);
		return a;
	}

	public static Animation fadeInAnimation(long duration, long delay)
	{
		Animation a = timed(new AlphaAnimation(0f, 1f), duration, new AccelerateInterpolator());
		a.setStartOffset(delay);
		return a;
	}

	public static Animation fadeOutAnimation(long duration, long delay)
	{
		Animation a = timed(new AlphaAnimation(1f, 0f), duration, new AccelerateInterpolator());
		a.setStartOffset(delay);
		return a;
	}

	/* Fades the view in, making it visible when the animation starts */
	public static Animation fadeInAnimation(long duration, final View view)
	{
		// The view becomes visible only in onAnimationStart, so it does not flash at full opacity
		// before the first frame.
		Animation a = fadeInAnimation(duration, 0);
		a.setAnimationListener(new SimpleListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				view.setVisibility(View.VISIBLE);
			}
		});
		return a;
	}

	/* Fades the view out, hiding it when the animation ends */
	public static Animation fadeOutAnimation(long duration, final View view)
	{
		Animation a = fadeOutAnimation(duration, 0);
		a.setAnimationListener(new SimpleListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Without this, the view would snap back to full opacity when the alpha animation
				// ends, because fillAfter is not set.
				view.setVisibility(View.GONE);
			}
		});
		return a;
	}

	private static Animation translate(float fromX, float toX, float fromY, float toY, long duration, Interpolator interpolator)
	{
		// RELATIVE_TO_PARENT values are fractions of the parent's size; -1 on X starts the view
		// one parent width to the left, fully off screen.
		return timed(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY), duration, interpolator);
	}

	public static Animation inFromLeftAnimation(long duration, Interpolator interpolator)
	{
		return translate(-1, 0, 0, 0, duration, interpolator);
	}

	public static Animation outToRightAnimation(long duration, Interpolator interpolator)
	{
		return translate(0, 1, 0, 0, duration, interpolator);
	}

	public static Animation inFromTopAnimation(long duration, Interpolator interpolator)
	{
		return translate(0, 0, -1, 0, duration, interpolator);
	}

	public static Animation outToTopAnimation(long duration, Interpolator interpolator)
	{
		return translate(0, 0, 0, -1, duration, interpolator);
	}

	public static Animation inFromBottomAnimation(long duration, Interpolator interpolator)
	{
		// Y +1 starts the view one parent height down, below the parent, and it slides up into
		// place.
		return translate(0, 0, 1, 0, duration, interpolator);
	}

	public static Animation outToBottomAnimation(long duration, Interpolator interpolator)
	{
		return translate(0, 0, 0, 1, duration, interpolator);
	}

	public static Animation scaleInAnimation(long duration, Interpolator interpolator)
	{
		// Scales from zero to full size about the view's centre (0.5, 0.5 relative to itself).
		return timed(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), duration, interpolator);
	}

	public static Animation scaleOutAnimation(long duration, Interpolator interpolator)
	{
		return timed(new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), duration, interpolator);
	}

	/* A translation from (in) or to (out) the given side, relative to the view's own size */
	private static Animation slide(AnimationDirection dir, boolean in, int ms)
	{
		// A unit offset per axis in the view's own size: LEFT gives (-1, 0) and BOTTOM gives (0,
		// 1); any other direction gives 0 on that axis.
		float x = dir == AnimationDirection.LEFT ? -1 : dir == AnimationDirection.RIGHT ? 1 : 0;
		float y = dir == AnimationDirection.TOP ? -1 : dir == AnimationDirection.BOTTOM ? 1 : 0;
		// For in, the animation goes from the offset to (0, 0); for out, from (0, 0) to the
		// offset. For example, RIGHT out ends one own width to the right.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, in ? x : 0, Animation.RELATIVE_TO_SELF, in ? 0 : x,
				Animation.RELATIVE_TO_SELF, in ? y : 0, Animation.RELATIVE_TO_SELF, in ? 0 : y);
		// Sliding in decelerates into place and sliding out accelerates away.
		return timed(a, ms, in ? new DecelerateInterpolator() : new AccelerateInterpolator());
	}

	public static void slideIn(View view, AnimationDirection dir, int ms)
	{
		slideIn(view, dir, ms, null);
	}

	public static void slideIn(final View view, AnimationDirection dir, int ms, final VisibilityListener listener)
	{
		Animation a = slide(dir, true, ms);
		a.setAnimationListener(new SimpleListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (listener != null)
					listener.visible();
			}
		});
		// The view is made visible before the animation starts, so the first frame is drawn;
		// inserted fires now, and visible fires at the end.
		view.setVisibility(View.VISIBLE);
		if (listener != null)
			listener.inserted();
		view.startAnimation(a);
	}

	public static void slideOut(View view, AnimationDirection dir, int ms)
	{
		slideOut(view, dir, ms, View.GONE);
	}

	public static void slideOut(final View view, AnimationDirection dir, int ms, final int visibilityAfter)
	{
		Animation a = slide(dir, false, ms);
		a.setAnimationListener(new SimpleListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Without fillAfter, the translation would put the view back in place at the end;
				// setting the visibility here hides it there instead.
				view.setVisibility(visibilityAfter);
			}
		});
		view.startAnimation(a);
	}

	/* Shows a text with a swoosh: it flies in from the left, growing, and stays */
	public static void swooshTextAnimation(TextView view)
	{
		// The true argument shares this decelerate interpolator with all three child animations.
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new DecelerateInterpolator());
		// The Y type and values are all 0 (ABSOLUTE, no movement), so only X changes: from one own
		// width left to in place.
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, 0, 0, 0, 0));
		set.addAnimation(new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(0f, 1f));
		// The set's duration is pushed down to all three children.
		set.setDuration(350);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(set);
	}

	public static void fadeIn(View view)
	{
		view.setVisibility(View.VISIBLE);
		Animation a = fadeInAnimation(300, 0);
		// fillAfter keeps the final alpha once the animation is over.
		a.setFillAfter(true);
		view.startAnimation(a);
	}

	public static void fadeOut(View view)
	{
		Animation a = fadeOutAnimation(300, 0);
		// Unlike fadeOutAnimation(long, View), this does not change visibility: the view stays
		// VISIBLE and keeps its layout space, held transparent by fillAfter.
		a.setFillAfter(true);
		view.startAnimation(a);
	}

	/**
	 * A no-op base, so the anonymous listeners above override only the callback they need.
	 */
	private static class SimpleListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	}
}
