/*
 * Transparent layout holding one centered image, drawn scaled about the view's center by a factor
 * that the adapter updates while the user scrolls.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CarouselItemLayout extends RelativeLayout {
	/**
	 * Fixed id that the adapter passes to findViewById to locate this layout inside each page
	 * fragment.
	 */
	public static final int itemId = 123;

	private float scale;

	public CarouselItemLayout(Context context, int resId, float scale, int width) {
		super(context);
		init(context, resId, scale, width);
	}

	private void init(Context context, int resId, float scale, int width) {
		ImageView imgView = new ImageView(context);
		
		LayoutParams lp = new LayoutParams(width, LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		imgView.setImageResource(resId);
		addView(imgView, lp);
		
		setId(CarouselItemLayout.itemId);
		setBackgroundColor(0x00000000);
		this.scale = scale;
	}

	public void setScaleBoth(float scale) {
		this.scale = scale;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		// The pivot uses integer halves, so a 201x100 view scales about (100, 50).
		canvas.scale(this.scale, this.scale, w / 2, h / 2);

		super.onDraw(canvas);
	}

}
