/*
 * Builds a popup card telling the player they lack coins and offering a button to get more. The
 * constructor assembles it once: a titled LifelinePopupView, a body with an avatar beside the
 * message, and below that a buy button overlapped by a coin image. Every size is derived from
 * cardWidth. The button is exposed as getMoreButton for callers to hook up, and show and hide
 * slide the popup in or out from the bottom over 250 ms.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class LifelineRemindBuyCoinsView {
	public LifelinePopupView lifelinePopupView;
	public FrameLayout getMoreButton;

	public LifelineRemindBuyCoinsView(Context context, int cardWidth){
		lifelinePopupView = new LifelinePopupView(context, cardWidth);
		lifelinePopupView.setPopupTitle(context.getString(R.string.tactic_coin_popup_title));

		LinearLayout description = new LinearLayout(context);
		description.setOrientation(LinearLayout.VERTICAL);
		// mutate gives this view its own copy of the popup background, so the corner change does
		// not alter other users of the same drawable state. Radii come as x,y pairs for top-left,
		// top-right, bottom-right and bottom-left, so the top corners stay square and the bottom
		// two round by 10 px.
		GradientDrawable gd = (GradientDrawable) lifelinePopupView.popupBackground.mutate();
		gd.setCornerRadii(new float[]{0,0,0,0,10,10,10,10});
		description.setBackgroundDrawable(gd);

		TextView message = new TextView(context);
		message.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
		message.setText(context.getString(R.string.tactic_coin_popup_mess));
		FeoGraphicsHelper.addMiguelStyle3(message);
		message.setGravity(Gravity.CENTER_VERTICAL);
		int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_large);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Vertical padding is half the text size; a 40 px font gives 20 px above and below.
		message.setPadding(0, textSize / 2, 0, textSize / 2);

		{
			LinearLayout topContent = new LinearLayout(context);
			topContent.setOrientation(LinearLayout.HORIZONTAL);
			description.addView(topContent);

			ImageView sadAvatar = new ImageView(context);
			sadAvatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
			sadAvatar.setImageResource(R.drawable.sad_avatar_1);
			// With a cardWidth of 1000, the avatar is 322 px wide and the message column 564 px.
			int avatarWidth = (int) (cardWidth * 0.32258064f);
			LinearLayout.LayoutParams avatarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			avatarLayoutParams.width = avatarWidth;
			avatarLayoutParams.gravity = Gravity.CENTER;
			topContent.addView(sadAvatar, avatarLayoutParams);

			int descriptionWidth = (int) (cardWidth * 0.5645161f);
			LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			descriptionLayoutParams.width = descriptionWidth;
			descriptionLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			topContent.addView(message, descriptionLayoutParams);
		}


		FrameLayout buttonOutsideImageWrapper = new FrameLayout(context);

		getMoreButton = new FrameLayout(context);
		getMoreButton.setClickable(true);

		int buttonWidth = (int) (cardWidth * 0.77903223f);
		// Height is the button width divided by the aspect ratio FeoGraphicsHelper reports for the
		// drawable; a width of 779 and a ratio of 3.5 give 222 px.
		int buttonHeight = (int) (buttonWidth * (1f / FeoGraphicsHelper.getAspectRatio(context, R.drawable.ingame_buy_button)));

		// A StateListDrawable uses the first matching entry and WILD_CARD matches every state, so
		// the pressed entry must come first.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.ingame_buy_button_down));
		bg.addState(StateSet.WILD_CARD, context.getResources().getDrawable(R.drawable.ingame_buy_button));
		getMoreButton.setBackgroundDrawable(bg);

		FrameLayout.LayoutParams useTextParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		useTextParams.width = (int) (buttonWidth * 0.47727272f);
		useTextParams.height = (int) (buttonHeight * 0.47f);
		useTextParams.gravity = Gravity.CENTER;
		// This margin shifts the centred label left, away from the coin image at the right edge; a
		// 371 px label gives a 147 px margin.
		int rightMargin = (int) (useTextParams.width * 0.39772728f);
		useTextParams.setMargins(0, 0, rightMargin, 0);

		FeoAutoFitTextView2 useTextView = new FeoAutoFitTextView2(context);
		useTextView.setMaxLines(1);
		useTextView.setText(context.getResources().getString(R.string.tactic_coin_popup_button));
		FeoGraphicsHelper.addMiguelStyle1(useTextView);
		useTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		useTextView.setLayoutParams(useTextParams);
		getMoreButton.addView(useTextView, useTextParams);


		FrameLayout.LayoutParams getMoreButtonLp = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
		getMoreButtonLp.gravity = Gravity.BOTTOM;
		buttonOutsideImageWrapper.addView(getMoreButton, getMoreButtonLp);

		FrameLayout.LayoutParams coinsLp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		coinsLp.width = (int) (buttonWidth * 0.29090908f);
		// The coins are 1.2 times the button height inside a wrapper 1.4 times tall with the
		// button pinned to the bottom, so they rise above the button's top edge.
		coinsLp.height = (int) (buttonHeight * 1.2f);
		coinsLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		coinsLp.setMargins(0, 0, (int) (buttonWidth * 0.05f), (int) (buttonHeight * 0.12f));
		ImageView coinsBundle = new ImageView(context);
		coinsBundle.setImageResource(R.drawable.coins_4);
		buttonOutsideImageWrapper.addView(coinsBundle, coinsLp);

		LinearLayout.LayoutParams goButtonLayoutParams = new LinearLayout.LayoutParams(buttonWidth, (int) (buttonHeight * 1.4f));
		goButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		int dmargin = DpHelper.dipsToIntPixels(20, context);
		goButtonLayoutParams.setMargins(0, 0, 0, dmargin);
		description.addView(buttonOutsideImageWrapper, goButtonLayoutParams);

		lifelinePopupView.addDescriptionView(description);
	}

	/**
	 * Animates only when the popup is not already GONE, so repeated calls do not replay the
	 * slide-out.
	 */
	public void hide(){
		if(lifelinePopupView.getVisibility() != View.GONE) {
			AnimationFactory.slideOut(lifelinePopupView, AnimationDirection.BOTTOM, 250);
		}
	}

	/**
	 * The slide-in runs only from GONE, so calls while the popup is shown do nothing.
	 */
	public void show(){
		if(lifelinePopupView.getVisibility() == View.GONE) {
			AnimationFactory.slideIn(lifelinePopupView, AnimationDirection.BOTTOM, 250);
		}
	}
}
