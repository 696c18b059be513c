/*
 * Shows a list of quiz questions as expandable cards, with an optional header view before the
 * question rows and an optional footer view after them. getCount, getItemId, getItemViewType and
 * getView shift each position past the header, so every row between header and footer maps
 * straight onto an index in data. getView reuses convertView and passes it to renderQkListView,
 * which fetches or builds a ViewHolder kept in the view's TAG_VIEWHOLDER tag and calls its render.
 * Tapping a card flips that question's expanded flag, clears the flag on all other questions,
 * redraws the list and forwards the question to the OnQuestionListClickListener. Each card shows
 * the question, four answers with share bars ranked by percentage, a star rating, and either a
 * review progress bar or an approval stamp, chosen by the question's type.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.brisatra.quizkampen.act.game.AlternativeButtons;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCqmQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.StarsView;

public class CqmQuestionListAdapter extends QkListAdapter<QkCqmQuestion> {
	/**
	 * The same list given to the superclass. Every index used with it here is already shifted past
	 * the header, and the click listener changes the expanded flags in place.
	 */
	private ArrayList<QkCqmQuestion> data;
	private int screenWidth;
	private OnQuestionListClickListener onListClickListener;
	/**
	 * Height in pixels of the stars row that each ViewHolder adds to its rating container.
	 */
	private int starsHeight;

	public CqmQuestionListAdapter(Context context, ArrayList<QkCqmQuestion> data,
	                              OnQuestionListClickListener onListClickListener, int screenWidth) {
		super(context, 0, data);
		this.data = data;
		this.screenWidth = screenWidth;
		// Only the stamp's intrinsic height is read here: a stamp 100 px tall gives a stars row 65
		// px tall.
		var drawable = context.getResources().getDrawable(R.drawable.questions_approved_stamp);
		// size in real pixel
		starsHeight = (int) (drawable.getIntrinsicHeight() * 0.65F);
		this.onListClickListener = onListClickListener;
	}

	@Override
	public long getItemId(int position) {
		// The header at position 0 gets the reserved id Long.MAX_VALUE - 1, the footer gets
		// Long.MAX_VALUE - 2, and question rows return their questionId.
		if (isUsingHeaderView()) {
			if (position == 0) {
				return Long.MAX_VALUE - 1;
			}
			position = position - 1;
		}

		return isUsingFooterView() && isLastPosition(position) ? Long.MAX_VALUE - 2 : getQkItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		// Header and footer each get a view type of their own after the question types. This is
		// why getItemViewType returns getQkViewTypeCount() and that value plus one.
		int t = getQkViewTypeCount();
		if (isUsingHeaderView()) {
			t = t + 1;
		}
		if (isUsingFooterView()) {
			t = t + 1;
		}
		return t;
	}

	@Override
	public int getCount() {
		int count = getQkCount();

		// With no questions the header and footer are left out as well, so an empty list has no
		// rows at all.
		if (count != 0) {
			if (isUsingHeaderView()) {
				count = count + 1;
			}
			if (isUsingFooterView()) {
				count = count + 1;
			}
		}

		return count;
	}

	/**
	 * Compares against the full count, header and footer included.
	 */
	private boolean isLastPosition(int position) {
		return position == getCount() - 1;
	}

	public boolean isUsingFooterView() {
		return this.qkFooterView != null;
	}

	private View qkFooterView;

	public void setQkFooterView(View view) {
		qkFooterView = view;
	}

	@Override
	public int getItemViewType(int position) {

		//needed to know which view return for a given position
		if (isUsingHeaderView() || isUsingFooterView()) {

			// Example with a header, a footer and 3 questions: the count is 5, position 0 is type
			// 1 (header), position 4 is type 2 (footer), and positions 1 to 3 become data indexes
			// 0 to 2 with type 0.
			if (isUsingHeaderView() && position == 0) {
				return getQkViewTypeCount();
			}

			if (isUsingFooterView() && isLastPosition(position)) {
				return getQkViewTypeCount() + 1;
			}

			if (isUsingHeaderView()) {
				position = position - 1;
			}
		}

		return getQkItemViewType(position);

	}

	/**
	 * Makes the list an accordion: at most one question stays expanded, and tapping the expanded
	 * one collapses it.
	 */
	private View.OnClickListener onClickListener =
			new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The tag holds a data index written by render, which is already shifted past
					// the header.
					var position = (Integer) view.getTag(R.id.TAG_POSITION);
					var item = data.get(position);
					// Read before the loop clears every flag. Otherwise the clicked item would
					// always read false and could never collapse.
					var newItemExpandValue = !item.expanded;
					for (QkCqmQuestion qkCqmQuestion : data) {
						qkCqmQuestion.expanded = false;
					}

					item.expanded = newItemExpandValue;
					// The redraw makes render run collapseOrExpand on each visible card, so the
					// views follow the new flags.
					notifyDataSetChanged();
					if (onListClickListener != null) {
						onListClickListener.onQuestionListClick(item);
					}

				}

			};

	private View.OnClickListener onCancelClickListener =
		new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the same data-index tag as the card; render writes it on the cancel button.
				int position = (Integer) view.getTag(R.id.TAG_POSITION);
				QkCqmQuestion item = data.get(position);
				if (onListClickListener != null) {
					onListClickListener.onCancelQuestionListClick(item);
				}
			}
		};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The header and footer views are returned as they are and are never inflated or rendered
		// here.
		if (isUsingHeaderView() || isUsingFooterView()) {

			if (isUsingHeaderView() && position == 0) {
				return qkHeaderView;
			} else if (isUsingFooterView() && isLastPosition(position)) {
				return qkFooterView;
			}

			if (isUsingHeaderView()) {
				position = position - 1;
			}
		}

		// Inflates only when there is no recycled view. renderQkListView then fills a fresh card
		// or a recycled one alike.
		if (convertView == null) {
			convertView = inflateQkListView(position, layoutInflater, parent);
		}

		renderQkListView(position, convertView, parent);

		return convertView;
	}

	@Override
	public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent) {
		return layoutInflater.inflate(R.layout.your_question_stats_list_item, parent, false);
	}

	@Override
	public void renderQkListView(int position, View convertView, ViewGroup parent) {
		final QkCqmQuestion item = data.get(position);
		// from reuses a holder already stored on the view. The item is only used when the holder
		// is built for the first time.
		ViewHolder viewHolder = ViewHolder.from(convertView, item, onClickListener, onCancelClickListener, screenWidth, starsHeight);
		viewHolder.render(item, position);
	}

	@Override
	public int getQkItemViewType(int position) {
		return 0;
	}

	@Override
	public int getQkViewTypeCount() {
		return 1;
	}

	@Override
	public int getQkCount() {
		return data.size();
	}

	@Override
	public long getQkItemId(int position) {
		// The position is clamped to the last index: with 3 questions, position 5 reads index 2.
		QkCqmQuestion cell = data.get(Math.min(position, data.size() - 1));
		return cell.questionId;
	}

	/**
	 * Stacks an answer tile above its percentage bar.
	 */
	private static class QuestionsAlternativeWrapper extends LinearLayout {
		public QuestionsAlternative questionsAlternative;
		public QuestionAlternativeStats questionStats;

		public QuestionsAlternativeWrapper(Context context, boolean correct) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);

			// Height-to-width ratio of the answer tile, applied in onMeasure: a tile 380 px wide
			// is 210 px tall.
			float btnRatio = 0.55263156F;

			this.questionsAlternative = new QuestionsAlternative(context, btnRatio, correct);
			this.questionStats = new QuestionAlternativeStats(context);

			addView(this.questionsAlternative);

			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// The gap above the stats bar is a quarter of the list top margin.
			int px = (int) (getContext().getResources().getDimension(R.dimen.qk_list_top_margin) / 4.0f);
			lp.setMargins(0, px, 0, 0);

			addView(this.questionStats, lp);
		}

		/**
		 * A null value hides the bar. Otherwise position is the answer's rank by percentage and
		 * picks the bar color.
		 */
		public void setQuestionStats(Integer value, int position) {
			if (value == null) {
				this.questionStats.setVisibility(View.GONE);
			} else {
				this.questionStats.setVisibility(View.VISIBLE);
				this.questionStats.setText(value, position);
			}
		}

		public void setText(String text) {
			this.questionsAlternative.setText(text);
		}
	}

	/**
	 * Draws a background rectangle over the whole bounds, then a foreground rectangle from the
	 * left edge covering the given fraction of the width.
	 */
	private static class QuestionCardStatsDrawable extends Drawable {
		private float percent;
		private Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private RectF rect;
		private RectF pRect;
		private Paint bgPaint;
		private int r;

		public QuestionCardStatsDrawable(int color1) {
			this.fgPaint.setColor(color1);
			this.bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.bgPaint.setColor(color1);
		}

		/**
		 * percent is a fraction: 0.35 on bounds 200 px wide gives a foreground 70 px wide.
		 */
		public void setPercent(float percent, int color2) {
			this.percent = percent;
			this.fgPaint.setColor(color2);

			this.updatePercentRect();

			invalidateSelf();
		}

		/**
		 * Before the first onBoundsChange there is no rect, so nothing is built yet.
		 * onBoundsChange later builds it from the stored percent.
		 */
		private void updatePercentRect() {
			if (this.rect != null) {
				if (this.pRect == null) {
					this.pRect = new RectF();
				}
				this.pRect.set(0.0f, 0.0f, this.rect.width() * this.percent, this.rect.height());
			}
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);

			// Recomputes the foreground so the bar stays in proportion after a resize.
			this.rect = new RectF(bounds);

			this.updatePercentRect();
		}

		@Override
		public void draw(Canvas canvas) {
			// The background is drawn first so the foreground lies on top of it.
			canvas.drawRect(rect, bgPaint);
			canvas.drawRect(pRect, fgPaint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	private static class QuestionAlternativeStats extends FrameLayout {
		private TextView stats;

		private QuestionCardStatsDrawable bg = new QuestionCardStatsDrawable(Color
				.parseColor("#20000000"));

		public QuestionAlternativeStats(Context context) {
			super(context);

			setBackgroundDrawable(bg);

			float fontSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(),
					R.attr.font_size_tiny);
			// A tiny font of 20 px becomes 16 px.
			fontSize = fontSize / 1.25f;

			stats = new TextView(context);
			stats.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			FeoGraphicsHelper.addMiguelStyle3(stats);

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The percentage sits at the right edge, centered vertically over the bar.
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			addView(stats, lp);
		}

		public void setText(Integer value, int position) {
			// A value of 42 shows "42%" and fills 0.42 of the bar.
			stats.setText(String.format("%d%%", value));

			int color;

			// Rank 0 (the largest share) and any other value use stats1, rank 1 uses stats2, rank
			// 2 uses stats3 and rank 3 uses stats4.
			switch (position) {
				case 1:
					color = getResources().getColor(R.color.stats2);
					break;

				case 2:
					color = getResources().getColor(R.color.stats3);
					break;

				case 3:
					color = getResources().getColor(R.color.stats4);
					break;

				default:
					color = getResources().getColor(R.color.stats1);
					break;
			}

			bg.setPercent((float) value / 100.0f, color);

		}
	}

	/**
	 * An answer tile whose height follows its width.
	 */
	private static class QuestionsAlternative extends FrameLayout {
		private TextView alternativeText;
		private float aspectRatio;

		public QuestionsAlternative(Context context, float aspectRatio, boolean correct) {
			super(context);

			this.aspectRatio = aspectRatio;

			alternativeText = new TextView(context);
			alternativeText.setGravity(Gravity.CENTER);
			FeoGraphicsHelper.addMiguelStyle1(alternativeText);

			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.CENTER;
			addView(alternativeText, lp);

			int radius = (int) context.getResources().getDimension(R.dimen.qk_rectangle_radius);

			if (correct) {
				// The tile built with correct set to true gets one fill, and every other tile gets
				// another.
				setBackgroundDrawable(new QuestionCardDrawable(radius, 0xff7fc13a, 0xff7fc13a));
			} else {
				setBackgroundDrawable(new QuestionCardDrawable(radius, 0xff434343, 0xff434343));
			}
		}

		public void setText(String s) {
			alternativeText.setText(s);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The parent's height spec is ignored: the height is the given width times
			// aspectRatio, and both are forced EXACTLY.
			int orgWidth = MeasureSpec.getSize(widthMeasureSpec);
			int calcHeight = (int) (orgWidth * this.aspectRatio);

			super.onMeasure(MeasureSpec.makeMeasureSpec(orgWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(calcHeight, MeasureSpec.EXACTLY));
		}
	}


	/**
	 * Built once per inflated card and stored on it. render then rebinds it to whichever question
	 * the recycled card shows.
	 */
	public static class ViewHolder {
		public View root;
		private TextView noRating;
		private StarsView starsView;
		private ViewGroup ratingContainer;
		private TextView labelWrapper;
		public TextView questionText;
		public List<QuestionsAlternativeWrapper> questionAlternatives;
		private ViewGroup collapsable;
		private ProgressBar reviewProgress;
		private ImageView approvedImage;
		private ImageView collapsableIndicator;
		private ViewGroup approvedInformation;
		private ViewGroup submittedInformation;
		private ImageShrinkTitleButton2 cancelSubmission;

		public ViewHolder(View v, QkCqmQuestion data, View.OnClickListener onClickListener,
		                  View.OnClickListener onCancelClickListener, int screenWidth, int starsHeight) {
			var vg = (ViewGroup) v.findViewById(R.id.questionCard);
			root = v;

			// The card's corner radius is derived from the screen width.
			var radius = (int) QuestionCardFactory.getCardCornerRadius(screenWidth);
			vg.setBackgroundDrawable(new QuestionCardDrawable(radius, 0xFFF6F6F6, 0xFFC8C8C8));

			approvedInformation = (LinearLayout) v.findViewById(R.id.approvedInformation);

			submittedInformation = (LinearLayout) v.findViewById(R.id.submissionInformation);
			ratingContainer = v.findViewById(R.id.ratingContainer);
			noRating = v.findViewById(R.id.noRatingText);
			noRating.setText(R.string.workshop_no_rating_available);
			noRating.setTypeface(FeoGraphicsHelper.getDefaultFont(v.getContext()));
			final float fontSize = FeoGraphicsHelper.getStyledAttributePixelSize(root.getContext(), R.attr.font_size_nickname);
			noRating.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			FeoGraphicsHelper.addMiguelStyle3(noRating);

			starsView = new StarsView(root.getContext(), null);
			starsView.setCenter(false);

			final LayoutParams starsContainer = new LayoutParams(
					LayoutParams.WRAP_CONTENT, starsHeight);
			starsContainer.gravity = Gravity.CENTER_VERTICAL;
			// 5% of the screen width: 1080 px gives a 54 px gap to the right of the stars.
			var rightMargin = (int) (screenWidth * 0.05F);
			starsContainer.setMargins(0, 0, rightMargin, 0);

			ratingContainer.addView(starsView, starsContainer);

			var catWrapper = (FrameLayout) v.findViewById(R.id.categoryWrapper);

			// The label is first built from the item that created this holder. The catId in its
			// tag lets render rebuild it only when a recycled card shows a different category.
			var category = QkQuestion.categoryFromId(root.getContext(), data.catId);
			category.setName(data.categoryName);

			this.labelWrapper = QuestionCardFactory.getCategoryLabel(root.getContext(), screenWidth, category);
			this.labelWrapper.setTag(R.id.TAG_CELL_TYPE, data.catId);

			catWrapper.addView(this.labelWrapper);

			questionText = (TextView) v.findViewById(R.id.questionText);
			approvedImage = v.findViewById(R.id.approvedImage);

			QuestionCardFactory.addQuestionTextStyle(root.getContext(), questionText, screenWidth);

			this.questionAlternatives = new ArrayList<QuestionsAlternativeWrapper>();

			// The order matters: index 0 is the correct answer and indexes 1 to 3 are the wrong
			// ones, matching the setText calls in render.
			this.questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(), true));
			this.questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(), false));
			this.questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(), false));
			this.questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(), false));

			collapsable = (ViewGroup) v.findViewById(R.id.collapsable);
			collapsableIndicator = (ImageView) v.findViewById(R.id.collapsableIndicator);
			reviewProgress = (ProgressBar) v.findViewById(R.id.reviewProgress);

			var reviewProgressBg = root.getContext().getResources().getColor(R.color.questions_review_progress_bg);
			var reviewProgressFg = root.getContext().getResources().getColor(R.color.questions_review_progress_fg);

			reviewProgress.setBackgroundDrawable(getBarBg(reviewProgressBg));
			reviewProgress.setProgressDrawable(getProgressBar(reviewProgressFg));

			// Half the screen width: 1080 px gives 540.
			int r = (int) (screenWidth * 0.5f);
			cancelSubmission = new ImageShrinkTitleButton2(root.getContext(), root.getContext().getString(R.string.workshop_cancel_submission), null, r, R.drawable.questions_cancel_button_selector, R.drawable.questions_cancel_button_down, false);
			cancelSubmission.setOnClickListener(onCancelClickListener);
			LayoutParams lp = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			submittedInformation.addView(cancelSubmission, lp);

			// setup question button grid
			int m = (int) (root.getContext().getResources().getDimension(R.dimen.qk_rectangle_radius) / 2.0f);

			LinearLayout ll1 = new LinearLayout(root.getContext());

			ll1.setOrientation(LinearLayout.HORIZONTAL);
			// The first row holds answers 0 and 1. Weight 1.0 on both splits the row evenly.
			for (int i = 0; i < 2; i++) {
				LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
				lpp.setMargins(m, m, m, m);
				ll1.addView(this.questionAlternatives.get(i), lpp);
			}

			LinearLayout ll2 = new LinearLayout(root.getContext());

			ll2.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 2; i < 4; i++) {
				LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
				lpp.setMargins(m, m, m, m);
				ll2.addView(this.questionAlternatives.get(i), lpp);
			}

			var questionAlternativesContainer = (LinearLayout) v.findViewById(R.id.questionAlternatives);
			var lpc = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Only the first row gets a bottom margin, which separates it from the second row.
			lpc.setMargins(0, 0, 0, m);
			questionAlternativesContainer.addView(ll1, lpc);
			questionAlternativesContainer.addView(ll2);

			// The card's click reads the TAG_POSITION that render writes on root.
			root.setOnClickListener(onClickListener);
		}

		private Drawable getBarBg(int color) {
			// Eight radii, an x and a y for each of the four corners, all 2 px.
			float[] roundedCorners = new float[]{2, 2, 2, 2, 2, 2, 2, 2};
			ShapeDrawable pgBg = new ShapeDrawable(new RoundRectShape(roundedCorners, null,null));
			pgBg.getPaint().setColor(color);
			return pgBg;
		}

		private ClipDrawable getProgressBar(int color) {
			// Clipped horizontally from the left. The ProgressBar sets the clip level, so only the
			// share matching its progress shows.
			return new ClipDrawable(getBarBg(color), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		}

		public static ViewHolder from(View view, QkCqmQuestion item, View.OnClickListener onClickListener,
		                              View.OnClickListener onCancelClickListener, int screenWidth, int starsHeight) {
			// A view without a stored holder, such as a freshly inflated one, gets a new holder
			// and keeps it in this tag.
			var tag = view.getTag(R.id.TAG_VIEWHOLDER);
			if (tag instanceof ViewHolder) {
				tag = (ViewHolder) tag;
			} else {
				tag = new ViewHolder(view, item, onClickListener, onCancelClickListener, screenWidth, starsHeight);
				view.setTag(R.id.TAG_VIEWHOLDER, tag);
			}

			return (ViewHolder) tag;
		}

		public void collapseOrExpand(QkCqmQuestion item) {
			// True when the section is visible. Views change only when the expanded flag and the
			// visibility disagree.
			var viewCollapsed = collapsable.getVisibility() == View.VISIBLE;
			var shouldChange = item.expanded != viewCollapsed;
			if (shouldChange) {
				if (item.expanded) {
					expand();
				} else {
					collapse();
				}
			}
		}

		public void expand() {
			collapsableIndicator.setImageResource(R.drawable.questions_arrow_collapse);
			collapsable.setVisibility(View.VISIBLE);
		}

		public void collapse() {
			collapsableIndicator.setImageResource(R.drawable.questions_arrow_expand);
			collapsable.setVisibility(View.GONE);
		}

		public View render(QkCqmQuestion item, int position) {
			// Tags are rewritten on every render because a recycled holder moves between
			// positions.
			cancelSubmission.setTag(R.id.TAG_POSITION, position);
			root.setTag(R.id.TAG_POSITION, position);

			questionText.setText(item.question);
			// Hidden by default. Only type 2 below shows it again.
			submittedInformation.setVisibility(View.GONE);

			collapseOrExpand(item);

			// Compares the catId stored in the label's tag with this item's category.
			var hasLabel = (int) labelWrapper.getTag(R.id.TAG_CELL_TYPE) == item.catId;
			if (!hasLabel) {
				labelWrapper.setTag(R.id.TAG_CELL_TYPE, item.catId);
				var category = QkQuestion.categoryFromId(root.getContext(), item.catId);
				category.setName(item.categoryName);
				int color = category.getColorFromPredefinedDefinition(root.getContext());

				var coloredLabel = FeoGraphicsHelper
						.getMaskDrawable(root.getContext(), R.drawable.card_banner_mask, R.drawable.card_banner, color);
				labelWrapper.setText(item.categoryName);
				labelWrapper.setBackgroundDrawable(coloredLabel);
			}

			// Type 2 shows review progress, type 3 hides both panels, and any other type shows the
			// approval stamp, tinted by whether the question is crowd approved.
			switch (item.type) {
				case 2:
					// submitted, show review progress
					approvedInformation.setVisibility(View.GONE);
					submittedInformation.setVisibility(View.VISIBLE);

					final int MAX_PROGRESS = 1000;

					// A progress of 0.42 becomes 420 out of 1000.
					int progress = (int) (item.progress * MAX_PROGRESS);

					reviewProgress.setMax(MAX_PROGRESS);
					reviewProgress.setProgress(progress);
					break;
				case 3:
					approvedInformation.setVisibility(View.GONE);
					submittedInformation.setVisibility(View.GONE);
					break;
				default:
					submittedInformation.setVisibility(View.GONE);
					approvedInformation.setVisibility(View.VISIBLE);
					int color;

					if (item.crowdApproved) {
						color = root.getContext().getResources().getColor(R.color.questions_crowd_approved);
					} else {
						color = root.getContext().getResources().getColor(R.color.questions_editor_approved);
					}

					var pd = FeoGraphicsHelper.getMaskDrawable(root.getContext(), R.drawable.questions_approved_stamp_alpha, R.drawable.questions_approved_stamp, color);
					approvedImage.setImageDrawable(pd);
					break;
			}

			// The answers are filled in the fixed order of the tiles: correct first, then the
			// three wrong ones.
			questionAlternatives.get(0).setText(item.correct);
			questionAlternatives.get(1).setText(item.wrong1);
			questionAlternatives.get(2).setText(item.wrong2);
			questionAlternatives.get(3).setText(item.wrong3);

			// Without stats, all four bars are hidden.
			if (item.stats == null) {

				questionAlternatives.get(0).setQuestionStats(null, 0);
				questionAlternatives.get(1).setQuestionStats(null, 0);
				questionAlternatives.get(2).setQuestionStats(null, 0);
				questionAlternatives.get(3).setQuestionStats(null, 0);

			} else {
				// stats
				QkStats stats = item.stats;

				// parse percent values
				ArrayList<AlternativeButtons.StatsHolder> values = new ArrayList<AlternativeButtons.StatsHolder>();

				// Pairs each answer's index with its percentage so that the ranking can be traced
				// back to the tile.
				values.add(new AlternativeButtons.StatsHolder(0, stats.correctAnswerPercent));
				values.add(new AlternativeButtons.StatsHolder(1, stats.wrong1AnswerPercent));
				values.add(new AlternativeButtons.StatsHolder(2, stats.wrong2AnswerPercent));
				values.add(new AlternativeButtons.StatsHolder(3, stats.wrong3AnswerPercent));

				// Sorts in descending order. Collections.sort is stable, so equal percentages keep
				// answer order.
				Collections.sort(values, new Comparator<AlternativeButtons.StatsHolder>() {
					@Override
					public int compare(AlternativeButtons.StatsHolder lhs, AlternativeButtons.StatsHolder rhs) {
						return rhs.value - lhs.value;
					}
				});

				// After the loop, each s is its answer's rank. For shares 50, 10, 30 and 10 the
				// sorted order is 0, 2, 1, 3, giving s1=0, s2=2, s3=1, s4=3.
				int s1 = 0, s2 = 1, s3 = 2, s4 = 3;
				for (int i = 0; i < values.size(); i++) {
					switch (values.get(i).altIndex) {
						case 0:
							s1 = i;
							break;

						case 1:
							s2 = i;
							break;

						case 2:
							s3 = i;
							break;

						case 3:
							s4 = i;
							break;

						default:
							break;
					}
				}

				this.questionAlternatives.get(0).setQuestionStats(item.stats.correctAnswerPercent,
						s1);
				this.questionAlternatives.get(1).setQuestionStats(item.stats.wrong1AnswerPercent, s2);
				this.questionAlternatives.get(2).setQuestionStats(item.stats.wrong2AnswerPercent, s3);
				this.questionAlternatives.get(3).setQuestionStats(item.stats.wrong3AnswerPercent, s4);
			}

			// A NaN stars value means no rating, so the noRating text shows instead of the stars.
			if (!Double.isNaN(item.stars)) {
				noRating.setVisibility(View.GONE);

				starsView.setStars(item.stars.floatValue());
				ratingContainer.setVisibility(View.VISIBLE);
			} else {
				ratingContainer.setVisibility(View.GONE);
				noRating.setVisibility(View.VISIBLE);
			}

			return root;
		}
	}

	/**
	 * Both callbacks receive the question of the tapped card or of its cancel button.
	 */
	public interface OnQuestionListClickListener {
		void onQuestionListClick(QkCqmQuestion cell);
		void onCancelQuestionListClick(QkCqmQuestion cell);
	}
}
