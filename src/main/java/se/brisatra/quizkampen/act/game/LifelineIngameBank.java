/*
 * Shows the coin count during play on a tinted bank image whose tint switches to a cost colour
 * while a custom not-afford drawable state is on. The panel's width is a fixed fraction of the
 * given width, its height follows the image's aspect ratio, and the count text sits at fixed
 * fractions inside it. setNotAfford flashes the cost tint for 200 ms through a posted Runnable,
 * and resetState or animateOut cancel that flash. The panel starts GONE and enters or leaves by
 * sliding from the top.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.CountDownTimer;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class LifelineIngameBank extends FrameLayout {

    /**
     * Custom state attribute that is merged into the drawable state while isNotAfford is true.
     */
    private static final int[] STATE_COST = new int[]{R.attr.state_not_afford};

    public int width;
    public int height;

    private FrameLayout warningTriangle;

    private FeoAutoFitTextView2 coinsTextView;
    private boolean isAnimatedOut;
    private boolean isNotAfford;

    public LifelineIngameBank(Context context, int correctWidth) {
        super(context);

        // For example, correctWidth 1000 gives a width of 257, and an image ratio of 2 then gives
        // a height of 128.
        width = (int) (0.2579035f * correctWidth);

        float coinsRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.ingame_bank);

        height = (int) (width * (1f / coinsRatio));

        Drawable normalBg = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.ingame_bank_alpha, R.drawable.ingame_bank, QkColorHelper.colorFromResource(context, R.color.lifelineBlueColor));
        Drawable notAffordBg = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.ingame_bank_alpha, R.drawable.ingame_bank, QkColorHelper.colorFromResource(context, R.color.lifelineCostColor));

        // A StateListDrawable uses the first entry that matches, so the cost state must be added
        // before the wild card, which matches every state.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_COST, notAffordBg);
        drawable.addState(StateSet.WILD_CARD, normalBg);
        setBackgroundDrawable(drawable);

        coinsTextView = new FeoAutoFitTextView2(context);
        FeoGraphicsHelper.addMiguelStyle1(coinsTextView);

        coinsTextView.setSingleLine(true);
        coinsTextView.setGravity(Gravity.CENTER);

        coinsTextView.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        coinsTextView.setTextColor(getResources().getColor(R.color.lifelineBankText));

        int coinsTextWidth = (int) (width * 0.35064936f);
        int coinsTextHeight = (int) (height * 0.35897437f);

        int leftCoinsTextMargin = (int) (width * 0.5194805f);
        int topCoinsTextMargin = (int) (height * 0.33333334f);

        FrameLayout.LayoutParams calp = new FrameLayout.LayoutParams(coinsTextWidth, coinsTextHeight);
        calp.setMargins(leftCoinsTextMargin, topCoinsTextMargin, 0, 0);
        calp.gravity = Gravity.LEFT | Gravity.TOP;

        addView(coinsTextView, calp);
        // Starts GONE; nothing in the constructor makes it visible.
        setVisibility(View.GONE);
    }

    public void addWarningTriangle(OnClickListener vi) {
        // Only one icon at a time; later calls while it exists leave the first listener in place.
        if (warningTriangle == null) {
            warningTriangle = new FrameLayout(getContext());
            warningTriangle.setBackgroundResource(R.drawable.bank_warning);

            int warningHeight = (int) (height * 0.5f);
            int warningWidth = (int) (warningHeight * 1.0f);


            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(warningWidth, warningHeight);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            warningTriangle.setOnClickListener(vi);

            addView(warningTriangle, lp);
        }

    }

    public void removeWarningTriangle() {
        if (warningTriangle != null) {
            warningTriangle.setOnClickListener(null);
            removeView(warningTriangle);
            warningTriangle = null;
        }
    }

    public void updateCoinsGUI(User user, QkSettingsHelper qkSettingsHelper) {
        // Unlike the bank view there is no null check here, so the user must be non-null.
        coinsTextView.setText(String.valueOf(user.getCurrentCoins(getContext(), qkSettingsHelper)));
    }

    public void animateIn() {
        isAnimatedOut = false;
        AnimationFactory.slideIn(this, AnimationDirection.TOP, 500);
    }

    public void animateOut() {
        // The flag makes repeated calls do nothing until animateIn clears it.
        if (!isAnimatedOut) {
            isAnimatedOut = true;

            // Any pending flash is cleared first, so the panel leaves with the normal tint.
            resetState();

            AnimationFactory.slideOut(this, AnimationDirection.TOP, 500, View.INVISIBLE);
        }
    }

    public void resetState() {
        isNotAfford = false;
        refreshDrawableState();
        // Dropping the queued reset means no callback fires after the state is already cleared.
        removeCallbacks(resetNotAfford);
    }

    public void setNotAfford() {
        isNotAfford = true;
        refreshDrawableState();
        // Removing the callback before posting restarts the 200 ms window on each call, so rapid
        // repeated calls keep the cost tint on until 200 ms after the last one.
        removeCallbacks(resetNotAfford);
        postDelayed(resetNotAfford, 200);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for STATE_COST.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isNotAfford) {
            mergeDrawableStates(drawableState, STATE_COST);
        }

        return drawableState;
    }

    private final Runnable resetNotAfford = new Runnable() {

        @Override
        public void run() {
            isNotAfford = false;
            refreshDrawableState();
        }
    };

    /**
     * Does a little coin razzle!
     *
     * @param totalTime  Time in ms
     * @param fromCoins  Coin value to start from
     * @param toCoins    Coin value to set after razzle
     */
    public void doCoinRazzle(int totalTime, final long fromCoins, final long toCoins) {
        CountDownTimer countDownTimer = new CountDownTimer(totalTime, 33) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The fraction of time left, for example 0.25 with 250 of 1000 ms remaining, is
                // passed with both end values to interpolate on each tick of about 33 ms.
                float it = (float) millisUntilFinished / (float) totalTime;
                long coins = FeoGraphicsHelper.interpolate(it, toCoins, fromCoins);

                if (coinsTextView != null) {
                    coinsTextView.setText("" + coins);
                }
            }

            @Override
            public void onFinish() {
                // The exact target is set here, since the last tick may not land on the end.
                coinsTextView.setText("" + toCoins);
            }
        };

        countDownTimer.start();
    }
}
