/*
 * Static graphics helpers used across the app: typefaces loaded from assets and kept in a
 * process-wide map, text color and shadow presets that funnel into style, and bitmap builders.
 * Most bitmap builders go through toBitmap, so a resource id works whether it decodes as a bitmap
 * or can only be drawn as a Drawable. A small LRU cache holds bitmaps by key, and the two network
 * methods block the calling thread and turn any exception into null.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import se.brisatra.quizkampen.views.CustomFontTextView;

/*
 * Fonts, text style presets and bitmap/drawable helpers shared by the whole app.
 */
public class FeoGraphicsHelper
{
	/**
	 * Counts entries, not bytes, since sizeOf is not overridden: a 21st put evicts the least
	 * recently used bitmap.
	 */
	private static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(20);

	// --- fonts: the app's fonts under assets/fonts, the system fonts when a file is missing

	private static final HashMap<String, Typeface> fonts = new HashMap<>();

	/**
	 * Looks the file up in the map first; on a miss it loads "fonts/" + file, and if that throws a
	 * RuntimeException it stores the fallback instead, so a missing font file is tried only once
	 * per process. synchronized guards the plain HashMap shared by all callers.
	 */
	private static synchronized Typeface getFont(Context context, String file, Typeface fallback)
	{
		Typeface tf = fonts.get(file);
		if (tf == null)
		{
			try
			{
				tf = CustomFontTextView.getTypeface("fonts/" + file, context);
			}
			catch (RuntimeException e)
			{
				tf = fallback;
			}
			fonts.put(file, tf);
		}
		return tf;
	}

	public static Typeface getDefaultFont(Context context)
	{
		return getFont(context, "default.ttf", Typeface.DEFAULT);
	}

	public static Typeface getBoldFont(Context context)
	{
		return getFont(context, "bold.ttf", Typeface.DEFAULT_BOLD);
	}

	public static Typeface getRegularFont(Context context)
	{
		return getFont(context, "regular.ttf", Typeface.DEFAULT);
	}

	public static TextView getRegularTextView(Context context, String text, int sizeSp)
	{
		TextView tv = new TextView(context);
		tv.setTypeface(getRegularFont(context));
		// Size is in sp, so it follows the user's font scale setting.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		tv.setText(text);
		return tv;
	}

	public static int getStyledAttributePixelSize(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int size = a.getDimensionPixelSize(0, 0);
		// Returns 0 when the theme does not define attr; recycle hands the TypedArray back and
		// must come after the read.
		a.recycle();
		return size;
	}

	// --- text styles

	private static void style(TextView tv, int color, float radius, int shadowColor)
	{
		tv.setTextColor(color);
		// With radius 0 the y offset is 0 too, and the presets that pass 0 for the color use a
		// fully transparent shadow, so they draw plain colored text.
		tv.setShadowLayer(radius, 0, radius == 0 ? 0 : 1, shadowColor);
	}

	public static void setShadow(TextView tv, int color)
	{
		// Unlike style, leaves the text color alone and only adds a radius-2 shadow one pixel
		// below.
		tv.setShadowLayer(2, 0, 1, color);
	}

	public static void addMiguelStyle1(TextView tv)
	{
		style(tv, Color.parseColor("#fff2d9"), 2, Color.argb(160, 0, 0, 0));
	}

	public static void addMiguelStyle2(TextView tv)
	{
		style(tv, Color.WHITE, 2, Color.argb(160, 0, 0, 0));
	}

	public static void addMiguelStyle3(TextView tv)
	{
		style(tv, Color.parseColor("#3a3a3a"), 0, 0);
	}

	public static void addGameCellStyle1(TextView tv)
	{
		style(tv, Color.parseColor("#333333"), 0, 0);
	}

	public static void addGameCellStyle2(TextView tv)
	{
		style(tv, Color.parseColor("#7a7a7a"), 0, 0);
	}

	public static void addBlueStyle(TextView tv)
	{
		style(tv, Color.WHITE, 2, Color.parseColor("#1c4f85"));
	}

	public static void addGreenStyle(TextView tv)
	{
		style(tv, Color.WHITE, 2, Color.parseColor("#3c6b12"));
	}

	public static void addPopupStyle(TextView tv)
	{
		style(tv, Color.WHITE, 2, Color.argb(140, 0, 0, 0));
	}

	public static void addStoreCoinTextStyle(TextView tv)
	{
		style(tv, Color.WHITE, 3, Color.argb(200, 0, 0, 0));
	}

	public static void addQuestionTextStyle(TextView tv)
	{
		style(tv, Color.parseColor("#2b2b2b"), 0, 0);
	}

	public static void addImageQuestionTextStyle(TextView tv)
	{
		style(tv, Color.WHITE, 2, Color.BLACK);
	}

	public static void addFacebookOnLoginPopupUsernameStyle(TextView tv)
	{
		style(tv, Color.parseColor("#333333"), 0, 0);
		tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
	}

	public static void addFacebookOnLoginPopupRealNameStyle(TextView tv)
	{
		style(tv, Color.parseColor("#7a7a7a"), 0, 0);
	}

	public static void addFacebookOnLoginPopupLoginButtonStyle(TextView tv)
	{
		style(tv, Color.WHITE, 2, Color.parseColor("#2d4373"));
	}

	public static void addEnterpriseLogoTextStyle(Context context, TextView tv)
	{
		tv.setTypeface(getBoldFont(context));
		style(tv, Color.WHITE, 2, Color.argb(120, 0, 0, 0));
	}

	/* Answer-button text: size follows the card width */
	public static void addAlternativeButtonStyle(Context context, TextView tv, int cardWidth)
	{
		tv.setTypeface(getBoldFont(context));
		// Pixel size is 5% of the card width, e.g. a 400 px card gives 20 px text.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardWidth * 0.05f);
		style(tv, Color.parseColor("#2b2b2b"), 0, 0);
	}

	public static float interpolate(float t, float a, float b)
	{
		// Linear blend where t 0 gives a and t 1 gives b, and values outside 0..1 extrapolate;
		// e.g. t 0.25, a 10, b 20 gives 12.5.
		return a + (b - a) * t;
	}

	public static long interpolate(float t, long a, long b)
	{
		// The difference is scaled in double and rounded to the nearest whole number: t 0.333, a
		// 100, b 200 gives 100 + round(33.3) = 133.
		return a + Math.round((b - a) * (double) t);
	}

	// --- bitmaps and drawables

	public static Bitmap decodeResource(Context context, int resId)
	{
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static Point getBitmapSize(Context context, int resId)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the header, so no pixel memory is allocated.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, o);
		// A resource BitmapFactory can't read, such as an XML drawable, leaves the size
		// non-positive; the Drawable's intrinsic size is used then, which is -1 for drawables
		// without one.
		if (o.outWidth <= 0 || o.outHeight <= 0)
		{
			Drawable d = context.getResources().getDrawable(resId);
			return new Point(d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		return new Point(o.outWidth, o.outHeight);
	}

	public static int getWidth(Context context, int resId)
	{
		return getBitmapSize(context, resId).x;
	}

	/* width / height of the drawable */
	public static float getAspectRatio(Context context, int resId)
	{
		Point p = getBitmapSize(context, resId);
		// E.g. 200 x 100 gives 2.0; an unknown size gives 1, so callers never divide by zero or
		// get a negative ratio.
		return p.x > 0 && p.y > 0 ? (float) p.x / p.y : 1f;
	}

	private static Bitmap toBitmap(Context context, int resId)
	{
		Bitmap b = decodeResource(context, resId);
		if (b != null)
			return b;
		Drawable d = context.getResources().getDrawable(resId);
		// Fallback for resources that don't decode as bitmaps: the Drawable is drawn into a new
		// ARGB bitmap at its intrinsic size, at least 1 x 1, since drawables without a size report
		// -1.
		b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		d.draw(new Canvas(b));
		return b;
	}

	/* The color filled through the alpha of the mask, with the image drawn on top */
	public static Drawable getMaskDrawable(Context context, int maskRes, int imageRes, int color)
	{
		Bitmap image = toBitmap(context, imageRes);
		Bitmap mask = toBitmap(context, maskRes);
		Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(color);
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		// DST_IN keeps the color already on the canvas only where the mask has alpha, scaling its
		// alpha by the mask's; the mask is stretched to the image size first so the two line up.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(Bitmap.createScaledBitmap(mask, out.getWidth(), out.getHeight(), true), 0, 0, p);
		// The image is drawn over the masked color with normal blending, so the color shows
		// through the image's transparent parts.
		canvas.drawBitmap(image, 0, 0, null);
		return new BitmapDrawable(context.getResources(), out);
	}

	private static Drawable transformed(Context context, int resId, Matrix m)
	{
		Bitmap b = toBitmap(context, resId);
		// createBitmap with a matrix sizes the result to the transformed bounds and moves them
		// back to the origin, so flips and rotations don't crop; true turns on filtering.
		return new BitmapDrawable(context.getResources(), Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true));
	}

	public static Drawable flipDrawable(Context context, int resId)
	{
		Matrix m = new Matrix();
		// A scale of -1 on x mirrors left to right.
		m.preScale(-1, 1);
		return transformed(context, resId, m);
	}

	public static Drawable rotateDrawable(Context context, int resId, float degrees)
	{
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return transformed(context, resId, m);
	}

	/* The image with a blurred black shadow of the given radius and alpha, offset by dx/dy */
	public static Bitmap dropShadowOnBitmap(Context context, int resId, int radius, float alpha, int dx, int dy)
	{
		Bitmap src = toBitmap(context, resId);
		int r = Math.max(0, radius);
		// The canvas grows by the blur radius on each side plus the offset, e.g. a 100 x 50 image
		// with radius 4, dx 3 and dy -2 gives 111 x 60.
		Bitmap out = Bitmap.createBitmap(src.getWidth() + 2 * r + Math.abs(dx), src.getHeight() + 2 * r + Math.abs(dy), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint shadow = new Paint();
		shadow.setColor(Color.BLACK);
		// alpha is a fraction of 255, so 0.5 becomes 127.
		shadow.setAlpha((int) (alpha * 255));
		if (r > 0)
			shadow.setMaskFilter(new BlurMaskFilter(r, BlurMaskFilter.Blur.NORMAL));
		// A negative offset pushes the image right or down so the shadow stays inside; in the
		// example left is 4 and top is 6, putting the shadow at (7, 4) and the image at (4, 6).
		int left = r + Math.max(0, -dx), top = r + Math.max(0, -dy);
		// extractAlpha keeps only the shape, which the paint fills black and blurs; the source is
		// then drawn on top unblurred.
		canvas.drawBitmap(src.extractAlpha(), left + dx, top + dy, shadow);
		canvas.drawBitmap(src, left, top, null);
		return out;
	}

	public static Bitmap getBitmapFromCache(String key)
	{
		return bitmapCache.get(key);
	}

	public static void cacheBitmap(String key, Bitmap bitmap)
	{
		// Null bitmaps are skipped because LruCache throws on a null value.
		if (bitmap != null)
			bitmapCache.put(key, bitmap);
	}

	public static Bitmap getBitmapFromURL(String url)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				// decodeStream gives null for data that isn't an image; disconnect runs whether
				// decoding succeeds or throws.
				return BitmapFactory.decodeStream(c.getInputStream());
			}
			finally
			{
				c.disconnect();
			}
		}
		catch (Exception e)
		{
			// Any exception, including a bad URL or a network call made on the main thread, ends
			// here as null.
			return null;
		}
	}

	/* Loads the image saved under fileKey, or downloads url and saves it there */
	public static Bitmap getLocallySavedRemoteImage(Context context, String fileKey, String url)
	{
		File f = new File(context.getFilesDir(), fileKey);
		if (f.exists())
		{
			Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
			// A saved file that no longer decodes falls through to a fresh download, which
			// overwrites it.
			if (b != null)
				return b;
		}
		// Without a URL only the saved copy can be returned.
		if (url == null)
			return null;
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f))
			{
				byte[] buf = new byte[8192];
				// Copies in 8 KB chunks until read reports the end of the stream.
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			}
			finally
			{
				c.disconnect();
			}
			return BitmapFactory.decodeFile(f.getAbsolutePath());
		}
		catch (Exception e)
		{
			// Removes a partly written file so the next call downloads again instead of reading a
			// partial copy.
			f.delete();
			return null;
		}
	}

	/* Renders the band [yOffset, yOffset + height) of the view to a PNG in the cache dir; returns its path */
	public static String saveViewAsImage(View root, Context context, int yOffset, int height)
	{
		// Clamps the band to what is left of the view below yOffset, and to at least one row: a
		// 1000 px view with yOffset 800 and height 400 gives 200.
		int h = Math.max(1, Math.min(height, root.getHeight() - yOffset));
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		// Shifting up by yOffset puts that row of the view at the top of the bitmap, and anything
		// outside the band is clipped.
		canvas.translate(0, -yOffset);
		root.draw(canvas);
		// Fixed name, so each call overwrites the previous image.
		File f = new File(context.getCacheDir(), "brag.png");
		try (OutputStream out = new FileOutputStream(f))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			// The bitmap is recycled on both paths, after compress has finished with it.
			b.recycle();
		}
		return f.getAbsolutePath();
	}

	public static ProgressDialog showDismissableProgressDialog(Activity activity)
	{
		ProgressDialog dialog = new ProgressDialog(activity);
		// Back and touches outside close it; the caller gets the dialog back to dismiss it itself.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	/* A short spinner, e.g. when a refresh is throttled */
	public static void showProgressDialog(Context context)
	{
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.show();
		// Posted to the main looper, the dismissal runs 800 ms later.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The user may already have closed it with back, since a ProgressDialog is
				// cancelable by default.
				if (dialog.isShowing())
					dialog.dismiss();
			}
		}, 800);
	}
}
