/*
 * Builds a popup frame made of a title strip and the content below it. The strip's height follows
 * the popup width and the title image's aspect ratio, it is tinted with a given colour, and it
 * holds a centred single-line title with a close button at its right edge. Content added through
 * addDescriptionView goes directly under the strip at full popup width. addPopupTitle must run
 * before addCloseButton, because the button is sized from popupTitleHeight and added into
 * popupTitleWrapper.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class LifelinePopupView extends RelativeLayout {
    /**
     * A public top-to-bottom gradient between two fixed colours that callers can use as a popup
     * background.
     */
    public GradientDrawable popupBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFF5F5F5, 0xFFEFEFEF});

    /**
     * LifelinePopupAndCoinsView also reads this value to size its bank panel.
     */
    public int popupTitleHeight;
    public int titleBgColor;
    public int popupWidth;

    protected FrameLayout popupTitleWrapper;
    private FeoAutoFitTextView2 popupTitleTextView;
    public FrameLayout popupCloseButton;

    public LifelinePopupView(Context context, int correctWidth, int titleBgColor) {
        super(context);

        this.titleBgColor = titleBgColor;

        popupWidth = correctWidth;

        addPopupTitle();
        addCloseButton();
    }

    public LifelinePopupView(Context context, int correctWidth) {
        this(context, correctWidth, QkColorHelper.colorFromResource(context, R.color.lifelineBlueColor));

        popupWidth = correctWidth;

        addPopupTitle();
        addCloseButton();
    }

    public void addPopupTitle() {

        float titleRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_title);
        // For example, popupWidth 1000 with a title image ratio of 5 gives a 200-pixel strip.
        popupTitleHeight = (int) (popupWidth * (1.0 / titleRatio));

        popupTitleWrapper = new FrameLayout(getContext());

        Drawable nameWrapperBg = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.popup_title_alpha, R.drawable.popup_title, titleBgColor);
        popupTitleWrapper.setBackgroundDrawable(nameWrapperBg);

        RelativeLayout.LayoutParams nameWrapperLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameWrapperLp.height = popupTitleHeight;
        nameWrapperLp.width = popupWidth;

        // A fixed id lets addDescriptionView place content below the strip.
        popupTitleWrapper.setId(0x30F2934);

        // The text box is about 71% of the width and 75% of the strip height, centred; at width
        // 1000 it is 712 wide, with 71 pixels of padding on each side.
        int popupTitleTextWidth = (int) (popupWidth * 0.7129032f);
        int popupTitleTextHeight = (int) (popupTitleHeight * 0.75f);

        popupTitleTextView = new FeoAutoFitTextView2(getContext());
        popupTitleTextView.setMaxLines(1);
        popupTitleTextView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));

        int sidePadding = (int) (popupTitleTextWidth * 0.1f);

        popupTitleTextView.setPadding(sidePadding, 0, sidePadding, 0);
        FeoGraphicsHelper.addPopupStyle(popupTitleTextView);
        popupTitleTextView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams popupTitleTextParams = new FrameLayout.LayoutParams(popupTitleTextWidth, popupTitleTextHeight);
        popupTitleTextParams.gravity = Gravity.CENTER;

        popupTitleWrapper.addView(popupTitleTextView, popupTitleTextParams);
        addView(popupTitleWrapper, nameWrapperLp);
    }

    public void addCloseButton() {

        Point closeButtonSize = FeoGraphicsHelper.getBitmapSize(getContext(), R.drawable.popup_close_button);
        float closeButtonRatio = (float) closeButtonSize.x / (float) closeButtonSize.y;

        // The button is as tall as the strip and its width follows the button image's ratio, so a
        // ratio of 1.2 on a 200-pixel strip gives 240.
        int popupCloseButtonWidth = (int) (popupTitleHeight * closeButtonRatio);

        popupCloseButton = new FrameLayout(getContext());
        popupCloseButton.setClickable(true);
        popupCloseButton.setBackgroundResource(R.drawable.popup_close_selector);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.width = popupCloseButtonWidth;
        params.height = popupTitleHeight;
        params.gravity = Gravity.RIGHT;

        popupTitleWrapper.addView(popupCloseButton, params);
    }

    public void addDescriptionView(View view) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.width = popupWidth;
        // The width equals the popup's width, and the height wraps the content.
        lp.addRule(RelativeLayout.BELOW, popupTitleWrapper.getId());

        addView(view, lp);
    }

    public void setPopupTitle(String title) {
        // The title is shown upper-cased, and a null title throws NullPointerException.
        popupTitleTextView.setText(title.toUpperCase());
    }
}
