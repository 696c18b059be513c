/*
 * Draws one lifeline button whose background tint and cost badge follow the lifeline's price. The
 * constructor builds a StateListDrawable keyed on two custom states, free and not-afford.
 * onCreateDrawableState adds those states from the isFree and isNotAfford flags, so each flag
 * change is followed by refreshDrawableState. updateCost picks the free or priced look,
 * setNotAfford flashes the not-afford tint for 200 ms, and the animate methods slide the button
 * from the right.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.views.AnimationFactory;

public class LifelineSideButton extends FrameLayout {
	public static final int ANIMATION_DURATION = 500;
	private static final int[] STATE_FREE = {R.attr.state_free1};
	private static final int[] STATE_COST = {R.attr.state_not_afford};

	public QkLifelineViewData qkLifelineViewData;
	public ImageView image;
	public ImageView cost;
	/**
	 * Keeps animateButtonOut from starting a second slide-out before animateButtonIn runs again.
	 */
	public boolean isAnimatedOut = false;

	private boolean isFree;
	private boolean isNotAfford;
	private int height;

	public LifelineSideButton(Context context, QkLifelineViewData qkLifelineViewData, int width, int height) {
		super(context);
		this.qkLifelineViewData = qkLifelineViewData;
		this.height = height;

		Drawable normal = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button, QkColorHelper.colorFromResource(context, R.color.lifelineFreeColor));
		Drawable normal_pressed = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button_down, QkColorHelper.colorFromResource(context, R.color.lifelineFreeColor));

		Drawable free = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button_free, QkColorHelper.colorFromResource(context, R.color.lifelineBlueColor));
		Drawable free_pressed = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button_down_free, QkColorHelper.colorFromResource(context, R.color.lifelineBlueColor));

		Drawable cost = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button, QkColorHelper.colorFromResource(context, R.color.lifelineCostColor));
		Drawable cost_pressed = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button_down, QkColorHelper.colorFromResource(context, R.color.lifelineCostColor));

		// The first matching entry wins, so pressed combinations precede plain pressed and
		// WILD_CARD comes last. A state that is pressed, free and not-afford at once gets
		// free_pressed.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[]{android.R.attr.state_pressed, R.attr.state_free1}, free_pressed);
		bg.addState(new int[]{android.R.attr.state_pressed, R.attr.state_not_afford}, cost_pressed);
		bg.addState(new int[]{android.R.attr.state_pressed}, normal_pressed);
		bg.addState(new int[]{R.attr.state_free1}, free);
		bg.addState(new int[]{R.attr.state_not_afford}, cost);
		bg.addState(StateSet.WILD_CARD, normal);
		setBackgroundDrawable(bg);

		setVisibility(View.GONE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN) {
				// Applies only on Lollipop or later for PRODUCT_QUIZKAMPEN; a 100 px height gives
				// 8 px of elevation.
				float elevation = height * 0.08f;
				ViewCompat.setElevation(this, elevation);
				setOutlineProvider(new RectangleOutlineProvider(width, height));
			}
		}

		addLifelineIcon(qkLifelineViewData, width, height);
		// addLifelineCost reads the context from image, so the icon must be added first.
		addLifelineCost();
	}

	private void addLifelineIcon(QkLifelineViewData qkLifelineViewData, int width, int height) {
		int normalImage = qkLifelineViewData.getNormalImage();
		int pressedImage = qkLifelineViewData.getPressedImage();
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(pressedImage));
		bg.addState(StateSet.WILD_CARD, getResources().getDrawable(normalImage));

		image = new ImageView(getContext());
		image.setImageDrawable(bg);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Leaves 5% of the height above the icon and 15% below for the cost badge; updateCost
		// later resets these margins.
		lp.setMargins(0, (int) (height * .05f), 0, (int) (height * 0.15f));
		addView(image, lp);
	}

	private void addLifelineCost() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		cost = new ImageView(image.getContext());
		lp.gravity = Gravity.BOTTOM;
		addView(cost, lp);
	}

	public void reset() {
		// Cancels a pending reset without clearing isNotAfford itself.
		removeCallbacks(resetNotAfford);
	}

	public void setNotAfford() {
		isNotAfford = true;
		refreshDrawableState();
		// Dropping the earlier reset restarts the window, so rapid taps keep the tint until 200 ms
		// after the last one.
		removeCallbacks(resetNotAfford);
		postDelayed(resetNotAfford, 200);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Two extra slots leave room to merge both custom states into the array.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
		if (isFree)
			mergeDrawableStates(drawableState, STATE_FREE);
		if (isNotAfford)
			mergeDrawableStates(drawableState, STATE_COST);
		return drawableState;
	}

	public void animateButtonIn() {
		isAnimatedOut = false;
		AnimationFactory.slideIn(this, AnimationDirection.RIGHT, ANIMATION_DURATION);
		this.setClickable(true);
	}

	public void animateButtonOut() {
		if (!isAnimatedOut) {
			isAnimatedOut = true;
			// Ends as INVISIBLE rather than GONE, so the button keeps its layout space.
			AnimationFactory.slideOut(this, AnimationDirection.RIGHT, ANIMATION_DURATION, View.INVISIBLE);
			this.setClickable(false);
		}
	}

	public void updateCost(ArrayList<Integer> freeLifelines) {
		// The button counts as free when the entry for this type or the entry at index 0 is
		// positive, so the list must contain both indices. Free mode moves the icon down to 30% of
		// the height with no bottom margin.
		if (freeLifelines.get(qkLifelineViewData.type) > 0 || freeLifelines.get(0) > 0) {
			cost.setImageDrawable(getResources().getDrawable(R.drawable.powerup_button_coin0));
			FrameLayout.LayoutParams imageLp = (FrameLayout.LayoutParams) image.getLayoutParams();
			imageLp.setMargins(0, (int) (height * .3f), 0, 0);
			isFree = true;
			isNotAfford = false;
		} else {
			// The coin count is truncated to int before its badge is chosen.
			cost.setImageDrawable(getDrawableForCoinAmount(cost.getContext(), (int) qkLifelineViewData.coins));
			FrameLayout.LayoutParams imageLp = (FrameLayout.LayoutParams) image.getLayoutParams();
			imageLp.setMargins(0, (int) (height * .05f), 0, (int) (height * 0.15f));
			isFree = false;
			isNotAfford = false;
		}
		refreshDrawableState();
	}

	private Drawable getDrawableForCoinAmount(@NonNull Context context, int amount) {
		Resources resources = context.getResources();
		// For 3 coins this looks up powerup_button_coin3. getIdentifier returns 0 when no such
		// drawable exists, and the coin1 badge is used then.
		int returned = resources.getIdentifier("powerup_button_coin" + amount, "drawable", context.getPackageName());
		if (returned == 0) returned = R.drawable.powerup_button_coin1;
		return resources.getDrawable(returned);
	}

	/**
	 * Clears the flag set by setNotAfford, so the background returns to the normal or free tint.
	 */
	private final Runnable resetNotAfford = new Runnable() {

		@Override
		public void run() {
			isNotAfford = false;
			refreshDrawableState();
		}
	};

	private class RectangleOutlineProvider extends ViewOutlineProvider {
		private float width, height;

		private RectangleOutlineProvider(float width, float height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public void getOutline(View view, Outline outline) {
			// A 100 px tall button gets corners of about 6.93 px.
			float radius = height * .06930693f;
			Log.d("TESTER", "Radius was : " + radius);
			outline.setRoundRect(0, 0, (int) width, (int) height, radius);
		}
	}
}
