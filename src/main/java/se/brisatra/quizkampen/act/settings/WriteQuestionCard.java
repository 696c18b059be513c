/*
 * Builds a blank question card that the user fills in: a background drawn by QuestionCardFactory,
 * an editable question field, and a category banner on top. The constructor adds the text field
 * first and then calls updateCategoryLabel, which adds the banner. Tapping the banner opens a
 * single-choice dialog, and the choice there sets categoryIndex and rebuilds the banner. Callers
 * read the result through getQuestionText, getCategory and getCategoryIndex, and resetText clears
 * only the text.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.views.MultilineNoNewlineTextView;
import se.brisatra.quizkampen.views.QuestionCardFactory;

/*
 * An empty question card to write a question on: a category banner that opens a category chooser, and the
 * question text field below it.
 */
public class WriteQuestionCard extends FrameLayout
{
	/**
	 * The list the chooser offers and that categoryIndex points into. It may be null, in which
	 * case the chooser does nothing and getCategory returns null.
	 */
	private final ArrayList<QkCategory> categories;
	private final int cardWidth;
	private final int cardHeight;
	private final MultilineNoNewlineTextView questionText;
	private TextView categoryLabel;
	/**
	 * The value -1 means no category is chosen yet. It is also passed to the dialog as the checked
	 * row, so -1 shows no row preselected.
	 */
	private int categoryIndex = -1;

	public WriteQuestionCard(Context context, int cardWidth, ArrayList<QkCategory> categories)
	{
		super(context);
		this.categories = categories;
		this.cardWidth = cardWidth;
		// The height comes from the width via QuestionCardFactory, so every card keeps the
		// factory's proportions.
		this.cardHeight = QuestionCardFactory.getCardHeight(cardWidth);
		QuestionCardFactory.addEmptyFrontCardBackground(context, this, cardWidth, cardHeight, QuestionCardFactory.getCardCornerRadius(cardWidth));

		questionText = new MultilineNoNewlineTextView(context);
		questionText.setBackgroundColor(Color.TRANSPARENT);
		questionText.setGravity(Gravity.CENTER);
		questionText.setHint(R.string.write_missing_question);
		// Sized in raw pixels from the card width, so the text scales with the card and not with
		// the user's font-size setting.
		questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, QuestionCardFactory.getQuestionFontSize(cardWidth));
		QuestionCardFactory.addQuestionTextStyle(context, questionText, cardWidth);
		// Label height and margin scale with the width. For cardWidth 500 they are 45 and 20, so
		// the field starts 45 + 10 = 55 px down, below the banner.
		int labelHeight = (int) (cardWidth * 0.09f);
		int margin = (int) (cardWidth * 0.04f);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(margin, labelHeight + margin / 2, margin, margin);
		addView(questionText, lp);
		// Added after the text field, so the FrameLayout draws the banner on top of it.
		updateCategoryLabel();
	}

	private void updateCategoryLabel()
	{
		// The old banner is removed before a new one is built, so repeated choices leave only one
		// banner child.
		if (categoryLabel != null)
			removeView(categoryLabel);
		QkCategory category = getCategory();
		// With no valid category, a gray banner shows the missing-category text; the float cast
		// picks the factory overload that takes a color and text.
		categoryLabel = category != null ? QuestionCardFactory.getCategoryLabel(getContext(), cardWidth, category)
				: QuestionCardFactory.getCategoryLabel(getContext(), (float) cardWidth, Color.GRAY, getContext().getString(R.string.write_missing_category));
		categoryLabel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				chooseCategory();
			}
		});
		addView(categoryLabel);
	}

	private void chooseCategory()
	{
		// With nothing to choose from, no dialog is opened.
		if (categories == null || categories.isEmpty())
			return;
		String[] names = new String[categories.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = categories.get(i).getName(getContext());
		new AlertDialog.Builder(getContext()).setSingleChoiceItems(names, categoryIndex, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is a position in names, and names was built in list order, so it is also
				// the index into categories.
				categoryIndex = which;
				updateCategoryLabel();
				dialog.dismiss();
			}
		}).show();
	}

	public int getCardHeight()
	{
		return cardHeight;
	}

	public String getQuestionText()
	{
		return questionText.getText().toString();
	}

	/* index in the list given, -1 while none is chosen */
	public int getCategoryIndex()
	{
		return categoryIndex;
	}

	public QkCategory getCategory()
	{
		// The bounds check turns a null list or an out-of-range index into null instead of an
		// exception.
		return categories != null && categoryIndex >= 0 && categoryIndex < categories.size() ? categories.get(categoryIndex) : null;
	}

	public void resetText()
	{
		// Only the text is cleared; the chosen category stays.
		questionText.setText("");
	}
}
