/*
 * Shows one answer on a report as a colored rounded bubble, with an optional tail at the
 * bottom-left or bottom-right corner. The constructor stores the tail direction, creates the
 * auto-fitting text view and runs init, which sets text limits, picks the background color from
 * the answer, styles the text and prepares the tail paint. It then adds the text view with a
 * margin on the tail side. onDraw draws only the tail; the bubble itself is the text view's
 * background. The stored background color is shared by the bubble and the tail, so the two always
 * match.
 */
package se.brisatra.quizkampen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.support.annotation.ColorInt;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;

@SuppressLint("ViewConstructor")
public class AnswerOnReportFrameLayout extends FrameLayout {
	@IntDef({POINT_LEFT, POINT_RIGHT, POINT_NONE})
	public @interface PointTowards {}
	public static final int POINT_LEFT = -1;
	public static final int POINT_RIGHT = -2;
	public static final int POINT_NONE = -3;

	/**
	 * Tail size in pixels. The text view gets this value as a margin on the pointing side, but the
	 * drawn tail is 1.5 times as wide (30 px), so its base reaches 10 px under the bubble.
	 */
	private static final int TRIANGLE_SIDE_PIXELS = 20;
	private static final int ROUNDED_CORNER_RADIUS = 10;

	@PointTowards
	private final int mPointTowards;
	/**
	 * Set in initBackground and read by initDrawingTools, so initBackground must run first for the
	 * tail to get the bubble's color.
	 */
	private @ColorInt int mBackgroundColor;
	/**
	 * Corner 2 is the tip of the tail; corners 1 and 3 form its vertical base edge. onDraw sets
	 * the x values on every call and keeps the y values between calls.
	 */
	private float mTriangleCorner1X;
	private float mTriangleCorner1Y;
	private float mTriangleCorner2X;
	private float mTriangleCorner2Y;
	private float mTriangleCorner3X;
	private float mTriangleCorner3Y;
	private final Path mRoundPath = new Path();
	private final Paint mRoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final PathEffect mRoundedCornerEffect = new CornerPathEffect(ROUNDED_CORNER_RADIUS);
	private final TextView mTextView;
	private static final int CORRECT_ANSWER_SIDE_PADDING_DP = 20;


	public AnswerOnReportFrameLayout(@NonNull Context context, QkUserAnswer answer, @PointTowards int pointTowards) {
		super(context);
		this.mPointTowards = pointTowards;
		mTextView = new FeoAutoFitTextView2(context);
		init(context, answer);
	}

	public float getTextSize() {
		return mTextView.getTextSize();
	}

	private void init(@NonNull Context context, QkUserAnswer answer) {
		mTextView.setMaxLines(3);
		mTextView.setGravity(Gravity.CENTER);
		// 18dp converted to pixels
		((FeoAutoFitTextView2)mTextView)
			.setMaxSize(getResources().getDisplayMetrics().densityDpi * 18 / 160);
		initBackground(answer);
		initStyle(context);
		initDrawingTools();
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The margin keeps the bubble clear of the strip where the tail is drawn. With POINT_NONE
		// there is no margin.
		if(mPointTowards == POINT_LEFT)
			fl.leftMargin += TRIANGLE_SIDE_PIXELS;
		else if( mPointTowards == POINT_RIGHT)
			fl.rightMargin += TRIANGLE_SIDE_PIXELS;

		addView(mTextView, fl);
		// Measuring right away with unspecified specs fills getMeasuredWidth and getMeasuredHeight
		// before the parent lays this view out.
		measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		// Only the tail needs onDraw. With POINT_NONE the framework skips onDraw completely.
		setWillNotDraw(mPointTowards == POINT_NONE);
	}

	private void initBackground(QkUserAnswer answer) {
		// There are eight radii, an x/y pair for each corner, clockwise from top-left. The bottom
		// corner on the pointing side stays square so the tail joins a straight edge.
		float[] outerRadi = new float[] {
			ROUNDED_CORNER_RADIUS, ROUNDED_CORNER_RADIUS,//top-left
			ROUNDED_CORNER_RADIUS, ROUNDED_CORNER_RADIUS, //top-right
			(mPointTowards == POINT_RIGHT)? 0 : ROUNDED_CORNER_RADIUS,//bottom-right
			(mPointTowards == POINT_RIGHT)? 0 : ROUNDED_CORNER_RADIUS,
			(mPointTowards == POINT_LEFT)? 0 : ROUNDED_CORNER_RADIUS, //bottom-left
			(mPointTowards == POINT_LEFT)? 0 : ROUNDED_CORNER_RADIUS };
		Shape roundRect = new RoundRectShape(outerRadi, null, null);
		ShapeDrawable drawRectangle = new ShapeDrawable(roundRect);
		// A correct answer takes priority. Otherwise a TIMED_OUT state picks the timed-out color,
		// and every other state picks the wrong-answer color.
		mBackgroundColor = ContextCompat.getColor(getContext(), answer.isCorrect()
			? R.color.score_dot_correct_answer_background
			: answer.getState() == QkUserAnswerState.TIMED_OUT
			? R.color.score_dot_timed_out_answer_background
			: R.color.score_dot_wrong_answer_background);
		drawRectangle.getPaint().setColor(mBackgroundColor);
		ViewHelper.setBackgroundCompat(mTextView, drawRectangle);
	}

	private void initStyle(@NonNull Context context) {
		FeoGraphicsHelper.addMiguelStyle1(mTextView);
		if(ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL)
			mTextView.setTextColor(Color.WHITE);
		mTextView.setTypeface(null, Typeface.BOLD);
		// The text view gets this layout's own padding plus 20 extra on the left and right; top
		// and bottom keep the layout's values.
		mTextView.setPadding(getPaddingLeft() + CORRECT_ANSWER_SIDE_PADDING_DP,
							 getPaddingTop(),
							 getPaddingRight() + CORRECT_ANSWER_SIDE_PADDING_DP,
							 getPaddingBottom());
	}

	private void initDrawingTools() {
		mRoundPaint.setColor(mBackgroundColor);
		mRoundPaint.setPathEffect(mRoundedCornerEffect);
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);
		if(mPointTowards == POINT_LEFT){
			// For a left tail the tip is at x=0 and the base at x=30. For a right tail on a 200 px
			// wide view, the tip is at x=200 and the base at x=170.
			mTriangleCorner1X = TRIANGLE_SIDE_PIXELS *3/2;
			mTriangleCorner2X = 0;
			mTriangleCorner3X = TRIANGLE_SIDE_PIXELS *3/2;
		}
		else if( mPointTowards == POINT_RIGHT){
			mTriangleCorner1X = getMeasuredWidth() - TRIANGLE_SIDE_PIXELS *3/2;
			mTriangleCorner2X = getMeasuredWidth();
			mTriangleCorner3X = getMeasuredWidth() - TRIANGLE_SIDE_PIXELS *3/2;
		}

		// On the first draw the y values are still 0, so they become half the height and the full
		// height.
		if(0 == mTriangleCorner1Y || 0 == mTriangleCorner2Y || 0 == mTriangleCorner3Y){
			mTriangleCorner1Y = Math.max(mTriangleCorner1Y, getMeasuredHeight())/2f;
			mTriangleCorner2Y = Math.max(mTriangleCorner2Y, getMeasuredHeight());
			mTriangleCorner3Y = Math.max(mTriangleCorner3Y, getMeasuredHeight());
		}
		{
			// Once the y values are set this is true whenever the height is above 0. A height of 0
			// leaves every value at 0, so nothing is drawn.
			boolean isTriangleTip = (getMeasuredHeight() > mTriangleCorner1Y)||
				(getMeasuredHeight() > mTriangleCorner2Y)||
				(getMeasuredHeight()> mTriangleCorner3Y);
			if(mPointTowards == POINT_NONE || !isTriangleTip)
				return;
			// The y values are taken again from the current height. For example, a height of 60
			// gives a tip at the bottom edge, y=60, and a base running from y=30 to y=60.
			mTriangleCorner1Y = getMeasuredHeight()/2;
			mTriangleCorner2Y = getMeasuredHeight();
			mTriangleCorner3Y = getMeasuredHeight();
			mRoundPath.moveTo(mTriangleCorner1X, mTriangleCorner1Y);
			mRoundPath.lineTo(mTriangleCorner2X, mTriangleCorner2Y);
			mRoundPath.lineTo(mTriangleCorner3X, mTriangleCorner3Y);
			mRoundPath.close();
			// A view group runs onDraw before it draws its children, so the text view's background
			// covers the part of the tail under the bubble.
			canvas.drawPath(mRoundPath, mRoundPaint);
		}
	}

	public void setAnswer(@Nullable CharSequence answer){
		mTextView.setText(answer);
	}

	/**
	 * This sets the auto-fit upper limit in pixels, not a fixed size. The fitted size can still
	 * come out smaller.
	 */
	public void setTextSize(int size){
		((FeoAutoFitTextView2)mTextView).setMaxSize(size);
	}

	public void setOnSizeChangedListener(@Nullable FeoAutoFitTextView2.TextSizeListener listener){
		// A null listener is ignored, so any listener set earlier stays in place.
		if(listener != null)
			((FeoAutoFitTextView2)mTextView).setTextSizeListener(listener);
	}
}
