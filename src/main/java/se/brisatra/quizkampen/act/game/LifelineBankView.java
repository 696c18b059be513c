/*
 * Draws a coin balance panel: a background image sized from a given height and the image's aspect
 * ratio, and a single-line centred text box for the coin count. It can also add a button that
 * opens the coins store through LifelineBankInterface. The text box's position and size are fixed
 * fractions of the chosen background, and these fractions differ between the plain artwork and the
 * artwork with the button. Callers can show or hide a tappable warning icon, set the count from a
 * User, or count from one value to another over time.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class LifelineBankView extends FrameLayout {

    public FrameLayout bankAddButton;
    private FrameLayout warningTriangle;

    /**
     * Both are set in init from the background's aspect ratio and the given height, and other
     * layouts read them to size the panel.
     */
    public int width;
    public int height;

    public FeoAutoFitTextView2 coinsTextView;

    private LifelineBankInterface lifelineBankInterface;


    public LifelineBankView(Context context, int correctHeight, boolean addAddButton, LifelineBankInterface lifelineBankInterface) {
        super(context);
        height = correctHeight;
        this.lifelineBankInterface = lifelineBankInterface;
        init(addAddButton);
    }

    private void init(boolean addAddButton) {
        int leftCoinsTextMargin;
        int coinsTextWidth;
        int topCoinsTextMargin;
        int coinsTextHeight;
        // Each background has its own horizontal text-box fractions; the vertical ones match, so a
        // height of 100 gives a top margin of 22 and a text height of 49 in both cases.
        if (addAddButton) {
            float coinsRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.bank_bg_add);
            width = (int) (coinsRatio * height);

            setBackgroundResource(R.drawable.bank_bg_add);

            leftCoinsTextMargin = (int) (width * 0.32686085f);
            coinsTextWidth = (int) (width * 0.3462783f);
            topCoinsTextMargin = (int) (height * 0.22772278f);
            coinsTextHeight = (int) (height * 0.4950495f);
        } else {
            float coinsRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.bank_bg);
            width = (int) (coinsRatio * height);
            setBackgroundResource(R.drawable.bank_bg);
            leftCoinsTextMargin = (int) (width * 0.4488889f);
            coinsTextWidth = (int) (width * 0.47555557f);
            topCoinsTextMargin = (int) (height * 0.22772278f);
            coinsTextHeight = (int) (height * 0.4950495f);
        }


        // Making the whole panel clickable lets it take taps even without a click listener of its
        // own.
        setClickable(true);
        coinsTextView = new FeoAutoFitTextView2(getContext());

        FeoGraphicsHelper.addMiguelStyle1(coinsTextView);

        coinsTextView.setTextColor(getResources().getColor(R.color.lifelineBankText));
        int shadow = coinsTextView.getContext().getResources()
                .getColor(R.color.storeTextShadow);
        FeoGraphicsHelper.setShadow(coinsTextView, shadow);

        coinsTextView.setMaxLines(1);
        coinsTextView.setGravity(Gravity.CENTER);
        coinsTextView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));

        FrameLayout.LayoutParams calp = new FrameLayout.LayoutParams(coinsTextWidth, coinsTextHeight);
        calp.setMargins(leftCoinsTextMargin, topCoinsTextMargin, 0, 0);
        calp.gravity = Gravity.LEFT | Gravity.TOP;
        addView(coinsTextView, calp);


        if (addAddButton) {
            addBankButton();
        }

    }

    public void addBankButton() {

        Point bankAddSize = FeoGraphicsHelper.getBitmapSize(getContext(), R.drawable.bank_button);
        float bankAddRatio = (float) bankAddSize.x / (float) bankAddSize.y;

        // The button is 80% of the panel height with a 10% top margin, so at height 100 it spans
        // 10 to 90 and sits centred vertically. Its width follows the button image's ratio, and
        // its right margin is 5% of that width.
        int bankAddHeight = (int) ((float) height * 0.8);
        int bankAddWidth = (int) (bankAddHeight * bankAddRatio);

        int bankAddMarginTop = (int) ((float) height * 0.1);
        int bankAddMarginRight = (int) ((float) bankAddWidth * 0.05);

        bankAddButton = new FrameLayout(getContext());
        FrameLayout.LayoutParams addBankParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        addBankParams.width = bankAddWidth;
        addBankParams.height = bankAddHeight;
        addBankParams.gravity = Gravity.RIGHT;
        addBankParams.setMargins(0, bankAddMarginTop, bankAddMarginRight, 0);

        bankAddButton.setClickable(true);
        bankAddButton.setBackgroundResource(R.drawable.add_bank_selector);

        addView(bankAddButton, addBankParams);

        // With no interface, the button is still shown but has no click action.
        if (lifelineBankInterface != null) {
            bankAddButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    lifelineBankInterface.openCoinsStore();
                }
            });
        }

    }

    public void addWarningTriangle(OnClickListener onClickListener) {
        // Only one icon is added; later calls while it is shown keep the first listener.
        if (warningTriangle == null) {
            warningTriangle = new FrameLayout(getContext());
            warningTriangle.setBackgroundResource(R.drawable.bank_warning);

            // A square icon half the panel height, pinned to the top-left corner.
            int warningHeight = (int) (height * 0.5f);
            int warningWidth = (int) (warningHeight * 1.0f);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(warningWidth, warningHeight);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            warningTriangle.setOnClickListener(onClickListener);
            addView(warningTriangle, lp);
        }

    }

    public void removeWarningTriangle() {
        if (warningTriangle != null) {
            // The listener is cleared and the field nulled, so the next addWarningTriangle builds
            // a fresh icon.
            warningTriangle.setOnClickListener(null);
            removeView(warningTriangle);
            warningTriangle = null;
        }
    }

    public void updateCoinsGUI(User user, QkSettingsHelper qkSettingsHelper) {
        // A null user leaves the shown count unchanged.
        if (user != null) {
            long userCoins = user.getCurrentCoins(getContext(), qkSettingsHelper);
            coinsTextView.setText(String.valueOf(userCoins));
        }
    }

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
                // Ticks come about every 33 ms. it is the fraction of time left: with totalTime
                // 1000 and 500 ms left it is 0.5, and it is passed with both end values to
                // interpolate.
                float it = (float) millisUntilFinished / (float) totalTime;
                long coins = FeoGraphicsHelper.interpolate(it, toCoins, fromCoins);

                if (coinsTextView != null) {
                    coinsTextView.setText("" + coins);
                }
            }

            @Override
            public void onFinish() {
                // The last tick may fall before the end, so the exact target value is set here.
                coinsTextView.setText("" + toCoins);
            }
        };

        countDownTimer.start();
    }

    public interface LifelineBankInterface {
        public void openCoinsStore();
    }
}
