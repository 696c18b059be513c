/*
 * Builds a report popup inside a LifelinePopupView: a message line, a divider, a fixed-height
 * scrolling list of complaint checkboxes and an OK button that runs the caller's listener. Callers
 * fill the list with setComplaintTypes and the message with setRatedText. They then read the
 * chosen complaint types back with getComplaints or getAllComplaints, and clear the choices with
 * resetCheckbox. The checkbox list in complaintTypesWrapper is the only state these methods share,
 * and each checkbox carries its complaint type as a view tag.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkCqmComplaintData;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

@SuppressLint("ViewConstructor")
public class CqmComplaintPopupView extends RelativeLayout {

	/**
	 * Shows the message set by setRatedText and stays empty until that is called.
	 */
	private TextView textView;
	public LifelinePopupView lifelinePopupView;
	/**
	 * Holds only the CheckBoxes added by setComplaintTypes. The getters cast every child to
	 * CheckBox and read its tag, so no other kind of view may be added here.
	 */
	private LinearLayout complaintTypesWrapper;

	public CqmComplaintPopupView(final Context context, final int cardWidth, final int screenHeight, final OnClickListener submitClickListener) {
		super(context);
		int padding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
		int margin = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
		// Created first because its popupBackground drawable is reused as the body background
		// further down.
		this.lifelinePopupView = new LifelinePopupView(context, cardWidth, QkColorHelper.colorFromResource(context, R.color.lifelineBlueColor));
		this.lifelinePopupView.setPopupTitle(context.getResources().getString(R.string.workshop_report_title));

		LinearLayout mainView = new LinearLayout(context);
		mainView.setOrientation(LinearLayout.VERTICAL);

		this.textView = new TextView(context);
		textView.setTypeface(FeoGraphicsHelper.getRegularFont(context));
		FeoGraphicsHelper.addMiguelStyle3(textView);
		mainView.addView(textView);

		// add separator for the text view
		ImageView divider = new ImageView(getContext());
		divider.setImageResource(R.drawable.black_divider_line);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.setMargins(0, margin, 0, margin);
		mainView.addView(divider, lp);

		ScrollView scrollView = new ScrollView(context);
		this.complaintTypesWrapper = new LinearLayout(context);
		complaintTypesWrapper.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(complaintTypesWrapper);
		// Multiplying before dividing keeps precision in integer math: a 1920 px screen gives 5760
		// / 11 = 523 px, so a long list scrolls instead of growing the popup.
		int scrollHeight = 3 * screenHeight / 11;
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight));
		// The scrollbar stays visible rather than fading, which shows that the list can scroll.
		scrollView.setScrollbarFadingEnabled(false);
		mainView.addView(scrollView);

		FrameLayout submitButton = initSubmitButton(cardWidth, submitClickListener);
		submitButton.setPadding(0, padding, 0, 0);
		mainView.addView(submitButton);

		// just round corners
		GradientDrawable gd = (GradientDrawable) lifelinePopupView.popupBackground.mutate(); // mutate is important!
		// Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. The top
		// corners stay square under the title, and only the bottom two get a 10 px curve.
		gd.setCornerRadii(new float[] { 0, 0, 0, 0, 10, 10, 10, 10 });
		mainView.setBackgroundDrawable(gd);
		// A clickable body consumes touches inside it, so they are not passed on to views beneath
		// the popup.
		mainView.setClickable(true);
		mainView.setPadding(padding, padding, padding, padding);

		lifelinePopupView.addDescriptionView(mainView);
		addView(this.lifelinePopupView);
	}

	/**
	 * Receives the card width and makes the OK button 40% of it, e.g. a 600 px card gives a 240 px
	 * button, centered in a FrameLayout wrapper.
	 */
	private FrameLayout initSubmitButton(final int screenWidth, final OnClickListener submitClickListener) {
		int buttonWidth = (int) (screenWidth * 0.4f);

		ImageShrinkTitleButton2 editButton = new ImageShrinkTitleButton2(getContext(), getContext().getString(R.string.general_ok), null, buttonWidth, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, false);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		editButton.setOnClickListener(submitClickListener);

		FrameLayout wrapperView = new FrameLayout(getContext());

		wrapperView.addView(editButton, lp);

		return wrapperView;
	}

	@SuppressWarnings("deprecation")
	public void setComplaintTypes(ArrayList<QkCqmComplaintData> complaintTypes) {
		// Clearing first makes a repeated call replace the list instead of appending to it, and it
		// drops any earlier checked state.
		complaintTypesWrapper.removeAllViews();

		int leftMargin = DpHelper.dipsToIntPixels(3, getContext());
		int bottomMargin = DpHelper.dipsToIntPixels(10, getContext());
		int paddingLeft = DpHelper.dipsToIntPixels(7, getContext());

		for(QkCqmComplaintData qkCqmComplaintData : complaintTypes) {
			CheckBox checkBox = new CheckBox(getContext());
			checkBox.setButtonDrawable(R.drawable.checkbox_selector);

			// On API 21 and later the default checkbox background is removed and the text is
			// indented. Older versions keep the platform background and padding.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// remove default background of checkbox
				checkBox.setBackground(null);
				// add padding to the left of the text
				checkBox.setPadding(paddingLeft, 0, 0, 0);
			}

			checkBox.setText(qkCqmComplaintData.complaintText);
			// The complaint type, not the displayed text, is stored as the tag, and it is what the
			// getters return.
			checkBox.setTag(R.id.TAG_CELL_TYPE, qkCqmComplaintData.complaintType);
			FeoGraphicsHelper.addMiguelStyle3(checkBox);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(leftMargin, 0, 0, bottomMargin);
			complaintTypesWrapper.addView(checkBox, lp);
		}
	}

	/**
	 * Get all complaint types
	 * @return ArrayList of all complaint types (that is in the checkbox group)
	 */
	public ArrayList<String> getAllComplaints() {
		ArrayList<String> complaints = new ArrayList<>();

		// Types come back in the order setComplaintTypes added them, whether checked or not. The
		// result is an empty list if no types were set.
		for(int i = 0; i < complaintTypesWrapper.getChildCount(); i++) {
			CheckBox ck = (CheckBox) complaintTypesWrapper.getChildAt(i);
			complaints.add((String) ck.getTag(R.id.TAG_CELL_TYPE));
		}

		return complaints;
	}

	/**
	 * Get complaints
	 * @param checked true to get the checked ones, false to get the unchecked ones
	 * @return ArrayList of selected/unselected complaint types
	 */
	public ArrayList<String> getComplaints(boolean checked) {
		ArrayList<String> complaints = new ArrayList<>();

		// The two tests are exclusive, so for a given flag each checkbox is either added once or
		// skipped, and list order is kept.
		for(int i = 0; i < complaintTypesWrapper.getChildCount(); i++) {
			CheckBox ck = (CheckBox) complaintTypesWrapper.getChildAt(i);
			if(checked && ck.isChecked()) {
				complaints.add((String) ck.getTag(R.id.TAG_CELL_TYPE));
			}

			if(!checked && !ck.isChecked()) {
				complaints.add((String) ck.getTag(R.id.TAG_CELL_TYPE));
			}
		}

		return complaints;
	}

	public void resetCheckbox(){
		// Only the check state is reset; the boxes and their tags remain for reuse.
		for(int i = 0; i < complaintTypesWrapper.getChildCount(); i++) {
			CheckBox ck = (CheckBox) complaintTypesWrapper.getChildAt(i);
			ck.setChecked(false);
		}
	}

	public void setRatedText(final int stars) {
		String text = getContext().getResources().getString(R.string.workshop_report_message);
		// Locale.ENGLISH keeps the star count in Western digits whatever the device language.
		text = String.format(Locale.ENGLISH, text, stars);
		textView.setText(text);
	}
}
