/*
 * Builds a popup inside a LifelinePopupView with a message, a divider and two stacked buttons. The
 * yes button is wired to continueClickListener and the no-thanks button to exitClickListener. The
 * message stays empty until updateText fills in a coin amount.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

public class CqmRateMorePopupView extends RelativeLayout {

	public LifelinePopupView lifelinePopupView;
	private TextView textView;

	public CqmRateMorePopupView(Context context, int cardWidth, int screenHeight, final OnClickListener continueClickListener, final OnClickListener exitClickListener) {
		super(context);
		// Created first because its popupBackground drawable becomes the body background below.
		lifelinePopupView = new LifelinePopupView(context, cardWidth, QkColorHelper.colorFromResource(context, R.color.lifelineFreeColor));
		lifelinePopupView.setPopupTitle(getContext().getResources().getString(R.string.workshop_review_complete_title));

		LinearLayout mainView = new LinearLayout(context);
		mainView.setOrientation(LinearLayout.VERTICAL);

		textView = new TextView(context);
		textView.setTypeface(FeoGraphicsHelper.getRegularFont(context));
		FeoGraphicsHelper.addMiguelStyle3(textView);

		int padding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
		// There is no bottom padding here because the divider's top margin supplies the gap below
		// the text.
		textView.setPadding(padding, padding, padding, 0);
		mainView.addView(textView);

		//add separator for the text view
		ImageView divider = new ImageView(getContext());
		divider.setImageResource(R.drawable.black_divider_line);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.setMargins(0, padding, 0, 0);
		mainView.addView(divider, lp);

		FrameLayout continueButton = initContinueButton(cardWidth, continueClickListener);
		FrameLayout exitButton = initExitButton(cardWidth, exitClickListener);

		mainView.addView(continueButton);
		mainView.addView(exitButton);

		// just round corners
		GradientDrawable gd = (GradientDrawable) lifelinePopupView.popupBackground.mutate(); // mutate is important!
		// The top corners stay square under the title, and only the bottom-right and bottom-left
		// pairs get a 10 px radius.
		gd.setCornerRadii(new float[] { 0, 0, 0, 0, 10, 10, 10, 10 });
		mainView.setBackgroundDrawable(gd);
		// The clickable body consumes touches so they do not reach views behind the popup.
		mainView.setClickable(true);

		lifelinePopupView.addDescriptionView(mainView);
		addView(lifelinePopupView);
	}

	/**
	 * The button is 40% of the card width passed in, e.g. 600 px gives 240 px. The wrapper pads
	 * above and below, setting the gap to the divider and to the exit button.
	 */
	private FrameLayout initContinueButton(final int screenWidth, OnClickListener continueClickListener) {
		int buttonWidth = (int) (screenWidth * 0.4f);

		ImageShrinkTitleButton2 editButton = new ImageShrinkTitleButton2(getContext(), getContext().getString(R.string.general_yes), null, buttonWidth, R.drawable.questions_continue_button, R.drawable.questions_continue_button, false);
		editButton.titleTextView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
		editButton.setOnClickListener(continueClickListener);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		FrameLayout wrapperView = new FrameLayout(getContext());
		int padding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
		wrapperView.setPadding(0, padding, 0, padding);
		wrapperView.addView(editButton, lp);

		return wrapperView;
	}

	/**
	 * Uses the same 40% width as the continue button. Only bottom padding is added because the
	 * continue wrapper already pads above this button.
	 */
	private FrameLayout initExitButton(final int screenWidth, final OnClickListener exitClickListener) {
		int buttonWidth = (int) (screenWidth * 0.4f);

		ImageShrinkTitleButton2 editButton = new ImageShrinkTitleButton2(getContext(), getContext().getString(R.string.general_no_thanks), null, buttonWidth, R.drawable.questions_exit_button, R.drawable.questions_exit_button, false);
		editButton.titleTextView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
		editButton.setOnClickListener(exitClickListener);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		FrameLayout wrapperView = new FrameLayout(getContext());
		wrapperView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.qk_list_top_margin));
		wrapperView.addView(editButton, lp);

		return wrapperView;
	}

	/**
	 * Update the text of the popup with the given amount
	 * @param coinsRewarded Amount shown in the message
	 */
	public void updateText(int coinsRewarded) {
		String text = getResources().getString(R.string.workshop_review_complete_message);

		// Formats with the default locale. If formatting fails, the exception is swallowed and the
		// raw resource text is shown instead.
		try {
			text = String.format(text,coinsRewarded);
		}
		catch (Exception ignored) {}

		textView.setText(text);
	}
}
