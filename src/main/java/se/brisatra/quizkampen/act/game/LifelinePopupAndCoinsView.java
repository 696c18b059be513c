/*
 * Stacks a coin bank panel above a lifeline popup. The bank matches the popup's title height, is
 * centred horizontally, and has no add button or store callback.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.RelativeLayout;

public class LifelinePopupAndCoinsView extends RelativeLayout {
    public LifelinePopupView lifelinePopupView;
    public LifelineBankView lifelineBankView;

    public LifelinePopupAndCoinsView(Context context, int correctWidth) {
        super(context);

        lifelinePopupView = new LifelinePopupView(context, correctWidth);

        lifelineBankView = new LifelineBankView(context, lifelinePopupView.popupTitleHeight, false, null);
        // An id is needed so the RelativeLayout BELOW rule can place the popup under the bank.
        lifelineBankView.setId(0x30E3);

        int bankHeight = lifelineBankView.height;
        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(lifelineBankView.width, lifelineBankView.height);
        // The gap under the bank is 10% of its height, for example 8 pixels for an 80-pixel bank.
        blp.setMargins(0, 0, 0, (int) (bankHeight * 0.1f));
        blp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(lifelineBankView, blp);

        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(correctWidth, LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.BELOW, lifelineBankView.getId());
        addView(lifelinePopupView, llp);
    }

}
