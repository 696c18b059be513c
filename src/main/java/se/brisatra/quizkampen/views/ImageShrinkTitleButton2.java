/*
 * Builds the whole button in its constructor. The height is the given width divided by the aspect
 * ratio of a drawable, and a vertical LinearLayout fills the frame with the title and, optionally,
 * the subtitle. onMeasure enforces that size unless the parent gives an exact one. The setPressed
 * and setEnabled overrides change the scale and the title's alpha.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/*
 * A button drawn with a state-list background, sized by the width given and the aspect of a drawable, with a title
 * (and an optional subtitle below it). It shrinks a little while pressed.
 */
public class ImageShrinkTitleButton2 extends FrameLayout
{
	private static final float PRESSED_SCALE = 0.92f;

	public int width;
	public int height;
	public TextView titleTextView;
	private TextView subtitleTextView;

	public ImageShrinkTitleButton2(Context context, String title, String subtitle, int width, int backgroundSelector, int aspectDrawable, boolean boldTitle)
	{
		super(context);
		this.width = width;
		// For example, width 300 and a ratio of 1.5 give height 200; the cast drops any fraction.
		this.height = (int) (width / FeoGraphicsHelper.getAspectRatio(context, aspectDrawable));

		// the title must exist before the background asks for the drawable state
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		// The padding is 10% of the height on the sides and half that at the bottom; height 200
		// gives 20 px and 10 px.
		int pad = (int) (height * 0.1f);
		texts.setPadding(pad, 0, pad, pad / 2);

		titleTextView = new FeoAutoFitTextView2(context);
		titleTextView.setSingleLine();
		titleTextView.setGravity(Gravity.CENTER);
		titleTextView.setTextColor(Color.WHITE);
		titleTextView.setTypeface(boldTitle ? FeoGraphicsHelper.getBoldFont(context) : FeoGraphicsHelper.getDefaultFont(context));
		// Zero height with weights 2 and 1: with a subtitle, the title gets two thirds of the
		// height left after padding; without one, it gets all of it.
		texts.addView(titleTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 2));
		if (subtitle != null)
		{
			subtitleTextView = new TextView(context);
			subtitleTextView.setSingleLine();
			subtitleTextView.setGravity(Gravity.CENTER);
			subtitleTextView.setTextColor(Color.WHITE);
			subtitleTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
			// The subtitle's size is fixed at 20% of the button height in pixels, unlike the
			// auto-fit title.
			subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.2f);
			subtitleTextView.setText(subtitle);
			texts.addView(subtitleTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
		addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A null title is shown as empty text.
		setTitleText(title);
		setClickable(true);
		setBackgroundResource(backgroundSelector);
	}

	public void setTitleText(String title)
	{
		titleTextView.setText(title == null ? "" : title);
	}

	public void addGreenStyle()
	{
		FeoGraphicsHelper.addGreenStyle(titleTextView);
	}

	public void addBlueStyle()
	{
		FeoGraphicsHelper.addBlueStyle(titleTextView);
	}

	public void addRedStyle()
	{
		titleTextView.setTextColor(Color.WHITE);
		FeoGraphicsHelper.setShadow(titleTextView, Color.parseColor("#7a1b12"));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Only the title is dimmed, to 60% opacity; the background shows its disabled state
		// through the selector.
		titleTextView.setAlpha(enabled ? 1f : 0.6f);
	}

	@Override
	public void setPressed(boolean pressed)
	{
		super.setPressed(pressed);
		// Scaling is about the view's pivot, which defaults to its centre, so a pressed button
		// shrinks to 92% in place.
		float s = pressed ? PRESSED_SCALE : 1f;
		setScaleX(s);
		setScaleY(s);
	}
}
