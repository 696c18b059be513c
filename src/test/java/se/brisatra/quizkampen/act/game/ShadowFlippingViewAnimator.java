package se.brisatra.quizkampen.act.game;

import android.view.View;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's ShadowViewAnimator switches children without their in/out animations, so the animation listeners
 * the question card moves on with (flip → alternatives and timer) never hear anything. This one runs Android's own
 * ViewAnimator code.
 */
@Implements(ViewAnimator.class)
public class ShadowFlippingViewAnimator extends ShadowViewAnimator
{
	/**
	 * The ViewAnimator this shadow stands in for. The reflector calls below reach its real
	 * methods.
	 */
	@RealObject
	private ViewAnimator mReal;

	@Implementation
	protected void setDisplayedChild(int whichChild)
	{
		reflector(Real.class, mReal).setDisplayedChild(whichChild);
	}

	@Implementation
	protected int getDisplayedChild()
	{
		return reflector(Real.class, mReal).getDisplayedChild();
	}

	@Implementation
	protected View getCurrentView()
	{
		return reflector(Real.class, mReal).getCurrentView();
	}

	@Implementation
	protected void showNext()
	{
		reflector(Real.class, mReal).showNext();
	}

	@Implementation
	protected void showPrevious()
	{
		reflector(Real.class, mReal).showPrevious();
	}

	@ForType(ViewAnimator.class)
	interface Real
	{
		@Direct
		void setDisplayedChild(int whichChild);

		@Direct
		int getDisplayedChild();

		@Direct
		View getCurrentView();

		@Direct
		void showNext();

		@Direct
		void showPrevious();
	}
}
