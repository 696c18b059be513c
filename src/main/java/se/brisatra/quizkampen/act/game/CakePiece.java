/*
 * Draws one tappable cake slice for a question set's category and reports taps on it. Each slice
 * bitmap is built by tinting an alpha mask with the category color, drawing a gloss image over it
 * and centering the category label on top. Separate pressed and released versions are held through
 * soft references and rebuilt when needed. Building a bitmap also records the unscaled size, and
 * the scaled size and placement offset are derived from it, so a graphic must be built before
 * those are computed. A parent passes touch coordinates to handleTouch, which hit-tests against
 * the mask, swaps the background and notifies the listener on release.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import java.lang.ref.SoftReference;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class
		CakePiece extends Button
{

////////////////////////////////////////////////////////////////////////////
///////   -=-=-=-=-=-=-=-=-=-   Private members   -=-=-=-=-=-=-=-=-=-  ///////
////////////////////////////////////////////////////////////////////////////

	private class
			FloatPoint
	{
		public float	x, y;

		private FloatPoint(float iX, float iY)
		{
			x = iX;
			y = iY;
		}
	}

	/**
	 * Soft references let the system reclaim the pressed and released bitmaps under memory
	 * pressure; getUpGfx and getDownGfx rebuild them when the reference has been cleared.
	 */
	private SoftReference<Drawable> upGfx, downGfx;
	/**
	 * Unscaled width and height of the slice bitmap, set by initCakeWithColor; both stay 0 until a
	 * graphic has been built.
	 */
	private int originalWidth;
	private int orignalHeight;
	/**
	 * Slice size after scaling and the placement offset, both recomputed whenever scale changes.
	 */
	private Point scaledSize;
	private Point offset;

	private final int leftBottomXOffset = 0;
	private final int leftBottomYOffset = 0;

	/**
	 * Fractions of the scaled size that setScaledOffset uses to place the RIGHT and BOTTOM slices;
	 * LEFT uses the zero offsets above.
	 */
	private final float rightBottomXOffset = 0.66442305f;
	private final int rightBottomYOffset = 0;

	private final float bottomYOffset = 0.7890625f;
	private final float bottomXOffset = 0.07397622f;

	/**
	 * Alpha mask of the most recently built slice, kept after building so isTouched can hit-test
	 * against it.
	 */
	private Bitmap mask;
	private int color;

	private CakeOrientation orientation;
	private CakePieceListner listner;
	private QkQuestionSet questionSet;
	
	/**
	 * Factor from unscaled bitmap pixels to on-screen pixels, used for the size and offset and to
	 * map touches back onto the mask.
	 */
	private float scale;


////////////////////////////////////////////////////////////////////////////
///////   -=-=-=-=-=-=- Private helper functions  -=-=-=-=-=-=-=--  ///////
////////////////////////////////////////////////////////////////////////////


	public QkQuestionSet getQuestionSet()
	{
		return this.questionSet;
	}

	/**
	 * Returns the cached pressed graphic, or builds it from the pressed gloss set and caches it
	 * when the soft reference is empty or was cleared.
	 */
	private Drawable getDownGfx()
	{
		Drawable cakePieceGfx = null;
		if (downGfx != null)
		{
			cakePieceGfx = downGfx.get();
		}

		if (cakePieceGfx == null)
		{
			Bitmap cakePieceBitmap = initDownCakeWithColor(getContext(), color, orientation, questionSet);
			cakePieceGfx = new BitmapDrawable(cakePieceBitmap);
			downGfx = new SoftReference<Drawable>(cakePieceGfx);
		}

		return cakePieceGfx;
	}

	/**
	 * Same lazy rebuild as getDownGfx, for the released graphic; the constructor uses it as the
	 * first background.
	 */
	private Drawable getUpGfx()
	{
		Drawable cakePieceGfx = null;

		if (upGfx != null)
		{
			cakePieceGfx = upGfx.get();
		}

		if (cakePieceGfx == null)
		{
			Bitmap cakePieceBitmap = initUpCakeWithColor(getContext(), color, orientation, questionSet);
			cakePieceGfx = new BitmapDrawable(cakePieceBitmap);
			upGfx = new SoftReference<Drawable>(cakePieceGfx);
		}

		return cakePieceGfx;
	}

	private String categoryString()
	{
		return this.questionSet.getCategory().getName(this.getContext());
	}

	/**
	 * RIGHT and BOTTOM read scaledSize, so setScaledSize must run first.
	 */
	private void setScaledOffset()
	{
		// LEFT always yields (0, 0) because both its constants are 0. For RIGHT with a scaled
		// width of 200: 200 * 0.66442305 = 132.88, truncated to 132. For BOTTOM with a scaled size
		// of 200 by 180 the offset is (14, 142).
		if (orientation == CakeOrientation.LEFT)
		{
			offset.x = mulIntFloat(leftBottomXOffset, scale);
			offset.y = mulIntFloat(leftBottomYOffset, scale);
		}
		else if (orientation == CakeOrientation.RIGHT)
		{
			offset.x = mulIntFloat(scaledSize.x , rightBottomXOffset);
			offset.y = mulIntFloat(scaledSize.y , rightBottomYOffset);
		}
		else if (orientation == CakeOrientation.BOTTOM)
		{
			offset.x = mulIntFloat(scaledSize.x , bottomXOffset);
			offset.y = mulIntFloat(scaledSize.y , bottomYOffset);
		}
		
	}
	
	/**
	 * The cast truncates toward zero, so 7.9 becomes 7 and -7.5 becomes -7.
	 */
	private int mulIntFloat(int intNum, float floatNum)
	{
		return (int)((intNum * floatNum));
	}

	public int getOrignalWidth()
	{
		return originalWidth;
	}

	public int getOrignalHeight()
	{
		return orignalHeight;
	}

	/**
	 * Scales the unscaled size recorded by initCakeWithColor and is called again whenever scale
	 * changes.
	 */
	private void setScaledSize()
	{
		Point size = new Point();
		size.x = mulIntFloat(getOrignalWidth(), scale);
		size.y = mulIntFloat(getOrignalHeight(), scale);
		scaledSize = size;
	}

	/**
	 * Scans the row rightward from startIndex and returns the first x whose alpha is within 20 of
	 * lookupIntesity, or -1 if none matches.
	 */
	private int findFirstIndexOfPixelInRow(int row, int startIndex, Bitmap image, int lookupIntesity)
	{
		if (startIndex < 0 || startIndex > image.getWidth())
		{
			return -1;
		}

		boolean moreToSearch = true;
		int index = startIndex;
		int foundIndex = -1;
		int threshold = 20;

		do
		{
			int pixelColor = image.getPixel(index, row);
			int alpha = Color.alpha(pixelColor);

			boolean didFind = Math.abs(alpha - lookupIntesity) < threshold;
			if (didFind)
			{
				moreToSearch = false;
				foundIndex = index;
			}

			++index;
			moreToSearch = (moreToSearch && index < image.getWidth());
		} while (moreToSearch);

		return foundIndex;
	}

	/**
	 * A pixel is a hit when its ARGB value is non-zero, so only fully transparent black pixels
	 * miss. Coordinates outside the bitmap count as a miss and throw no exception.
	 */
	private boolean isHit(Bitmap image, int x, int y)
	{
		if (y < image.getHeight() && y >= 0)
		{
			if (x < image.getWidth() && x >= 0)
			{
				int pixel = image.getPixel(x, y);
				
				if (pixel != 0)
				{
					return true;
				}
			}
		}
		return false;
	}


////////////////////////////////////////////////////////////////////////////
///////   -=-=-=-=-=-=-=-=-=-   Initiators   -=-=-=-=-=-=-=-=-=-=-   ///////
////////////////////////////////////////////////////////////////////////////


	private Bitmap initUpCakeWithColor(Context context, int color, CakeOrientation orienation, QkQuestionSet questionSet)
	{
		return initCakeWithColor(context, color, orienation, questionSet, R.drawable.game_gloss_0_up,
				R.drawable.game_gloss_1_up, R.drawable.game_gloss_2_up);
	}

	private Bitmap initDownCakeWithColor(Context context, int color, CakeOrientation orienation, QkQuestionSet questionSet)
	{
		return initCakeWithColor(context, color, orienation, questionSet, R.drawable.game_gloss_0_down,
				R.drawable.game_gloss_1_down, R.drawable.game_gloss_2_down);
	}

	/**
	 * Picks the gloss resource and the mask by orientation and sizes a new ARGB bitmap to the mask
	 * width and the slice height. It then draws the tinted mask, the gloss and the centered
	 * category label in that order, each over the last. It also overwrites mask and the recorded
	 * original size.
	 */
	private Bitmap initCakeWithColor(Context context, int color, CakeOrientation orienation,
			QkQuestionSet questionSet, int res0, int res1, int res2)
	{
		int cakeResId = 0;
		float ratioXOffset = 0.0f, ratioYOffset = 0.0f;
		Point catNameOffset = new Point();
		int cakePieceHeight = 0;
		
		final int cakeTipFlan = res0;
    	final int cakeFlat = res1;
    	final int cakeTriangle = res2;

		switch(orienation)
		{
		case LEFT:
			cakeResId = cakeTipFlan;

			// load alphamask to create a fixed image to work from
			mask = FeoGraphicsHelper.decodeResource(context, R.drawable.game_cat_alpha_channel_0);

			ratioXOffset = 0.5182342f;
			ratioYOffset = 0.5124451f;
			catNameOffset.x = mulIntFloat(mask.getWidth(), ratioXOffset);
			catNameOffset.y = mulIntFloat(mask.getHeight(), ratioYOffset);
			cakePieceHeight = mask.getHeight();
			break;
		case RIGHT:
			cakeResId = cakeFlat;

			// load alphamask to create a fixed image to work from
			mask = FeoGraphicsHelper.decodeResource(context, R.drawable.game_cat_alpha_channel_1);

			ratioXOffset = 0.48076922f;
			ratioYOffset = 0.51395005f;
			catNameOffset.x = mulIntFloat(mask.getWidth(), ratioXOffset);
			catNameOffset.y = mulIntFloat(mask.getHeight(), ratioYOffset);
			cakePieceHeight = mask.getHeight();
			break;
		case BOTTOM:
			cakeResId = cakeTriangle;

			// load alphamask to create a fixed image to work from
			mask = FeoGraphicsHelper.decodeResource(context, R.drawable.game_cat_alpha_channel_2);

			ratioXOffset = 0.5019815f;
			ratioYOffset = 0.5078125f;
			catNameOffset.x = mulIntFloat(mask.getWidth(), ratioXOffset);
			catNameOffset.y = mulIntFloat(mask.getHeight(), ratioYOffset);
			// The BOTTOM slice is cut to about 87% of its mask height; the mask is still drawn at
			// full size, so its lower part falls outside the canvas.
			cakePieceHeight = mulIntFloat(mask.getHeight(), 0.8680556f);
			break;
		}

		this.orignalHeight = cakePieceHeight;
		this.originalWidth = mask.getWidth();
		
		Bitmap cakeBitmap = Bitmap.createBitmap(mask.getWidth(), cakePieceHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cakeBitmap);

		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		// SRC_ATOP paints the category color only where the mask has alpha, so the mask's shape
		// and soft edges are kept while its own colors are replaced.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(mask, 0, 0, paint);

		// Load gloss
		Bitmap cakePiece = FeoGraphicsHelper.decodeResource(context, cakeResId);
		
		// The filter is removed so the gloss keeps its own colors on top of the tint.
		paint.setColorFilter(null);
		canvas.drawBitmap(cakePiece, 0, 0, paint);
		cakePiece.recycle();

		// Load Category Name Image to Calculate Position
		Bitmap name = FeoGraphicsHelper.decodeResource(context, questionSet.getCategory().getCakePieceLbl());

		// With the 0.5 pivot this gives the label's top-left corner so that its center lands on
		// catNameOffset. Example: a LEFT mask 300 wide gives catNameOffset.x = 155, and a label
		// 100 wide gives (310 - 100) * 0.5 = 105, centering it at 155.
		final int TileXOffset = catNameOffset.x * 2 - name.getWidth();
		final int TileYOffset = catNameOffset.y * 2 - name.getHeight();
		final float TilePivot = 0.5f;
		
		int catX = mulIntFloat(TileXOffset, TilePivot);
		int catY = mulIntFloat(TileYOffset, TilePivot);
		
        canvas.drawBitmap(name, catX , catY, paint);
		name.recycle();

		return cakeBitmap;
	}

	
////////////////////////////////////////////////////////////////////////////
///////   -=-=-=-=-=-=-=-=-=-   Animations   -=-=-=-=-=-=-=-=-=-=-   ///////
////////////////////////////////////////////////////////////////////////////
	
	
	private FloatPoint getAnimationPosition()
	{
		// Distance of the slide in multiples of the view's own width and height. LEFT moves from
		// up-left, RIGHT from up-right, and BOTTOM from straight below with no horizontal move.
		FloatPoint position = new FloatPoint(0.0f, 0.0f);
		
		switch(orientation)
		{
		case LEFT:
			position.x = -3.0f;
			position.y= -2.0f;
			break;
		case RIGHT:
			position.x =  3.0f;
			position.y = -2.0f;
			break;
		case BOTTOM:
			position.y =  4.5f;
			break;
		}
		
		return position;
	}
	
	public void animateIn(int millis)
	{
		FloatPoint position = getAnimationPosition();
		
		final int ANIMATION_TYPA_RELATIVE_SELF = Animation.RELATIVE_TO_SELF;
		
		// RELATIVE_TO_SELF multiplies these values by this view's size, so a LEFT slice 100 pixels
		// wide starts 300 pixels left of its place and slides in to 0.
		TranslateAnimation animation = new TranslateAnimation(
				ANIMATION_TYPA_RELATIVE_SELF, position.x,
				ANIMATION_TYPA_RELATIVE_SELF, 0.0f, 
				ANIMATION_TYPA_RELATIVE_SELF, position.y, 
				ANIMATION_TYPA_RELATIVE_SELF, 0.0f); 
		
		animation.setDuration(millis);
		animation.setFillAfter(true); // keep state at end of animation
	
        startAnimation(animation);
	}
	
	public void animateOut(int millis, int timeBeforeStart)
	{
		FloatPoint position = getAnimationPosition();
		
		final int ANIMATION_TYPA_RELATIVE_SELF = Animation.RELATIVE_TO_SELF;
		
		// Reverse of animateIn: moves from the resting place out to the same offset after waiting
		// timeBeforeStart milliseconds, and fill-after keeps it drawn there afterwards.
		TranslateAnimation animation = new TranslateAnimation(
				ANIMATION_TYPA_RELATIVE_SELF, 0.0f,
				ANIMATION_TYPA_RELATIVE_SELF, position.x, 
				ANIMATION_TYPA_RELATIVE_SELF, 0.0f, 
				ANIMATION_TYPA_RELATIVE_SELF, position.y); 
		
		animation.setDuration(millis);
		animation.setFillAfter(true); // keep state at end of animation
		animation.setStartOffset(timeBeforeStart);
	
        startAnimation(animation);
	}
	
	
////////////////////////////////////////////////////////////////////////////
///////   -=-=-=-=-=-=-=-=-=-   Public functions  -=-=-=-=-=-=-=-=-   ///////
////////////////////////////////////////////////////////////////////////////
	
	
	public CakePiece(Context context, QkQuestionSet question, CakeOrientation orienation, float scale, CakePieceListner listner)
	{
		super(context);

		// The released graphic is built before setScaledSize because building it records
		// originalWidth and orignalHeight. The pressed graphic is also built here rather than on
		// the first press.
		this.color = question.getCategory().getColorFromPredefinedDefinition(context);
		this.orientation = orienation;
		this.offset = new Point(); 
		
		this.scale = scale;
		this.questionSet = question;
		this.listner = listner;

		setBackgroundDrawable(getUpGfx());
		getDownGfx();
		
		String categoryName = categoryString();
		if (categoryName != null)
		{
			setContentDescription(categoryName);
		}
		
		setScaledSize();
		setScaledOffset();
	}

	public CakePiece(Context context, QkQuestionSet question, CakeOrientation orienation, int width, CakePieceListner listner)
	{
		// Fits the slice to a target width. The delegated constructor builds the graphics at scale
		// 1.0 to learn originalWidth, then scale is recomputed and size and offset are redone.
		// Example: width 150 with an original width of 300 gives scale 0.5.
		this(context, question, orienation, 1.0f, listner);
		this.scale = width / (float) this.originalWidth;
		
		setScaledSize();
		setScaledOffset();
	}

	public boolean isTouched(int x, int y)
	{
		// Converts parent coordinates to this view's space, then divides by scale to land on the
		// unscaled mask. The compound assignments truncate to int: with scale 0.5, a touch 51
		// pixels right of getLeft maps to mask column 102.
		x -= getLeft();
		y -= getTop();
		
		x /= this.scale;
		y /= this.scale;
		
		return isHit(mask, x, y);
	}

	public boolean handleTouch(int iX, int iY, int action)
	{
		// Returns true only for a release inside the slice, after the listener is notified. A
		// press or move inside shows the pressed graphic, while a cancel or any event outside the
		// slice shows the released one.
		boolean doPerformClick = false;

		Drawable gfxToUse = null;
		boolean isTouched = isTouched(iX, iY);

		if (action == MotionEvent.ACTION_UP && isTouched)
		{
			doPerformClick = true;
			listner.cakePieceClicked(getQuestionSet());
			gfxToUse = this.getUpGfx();
		}
		else if (action == MotionEvent.ACTION_DOWN && isTouched)
		{
			gfxToUse = this.getDownGfx();
		}
		else if (action == MotionEvent.ACTION_CANCEL)
		{
			gfxToUse = this.getUpGfx();
			
		}
		else if (action == MotionEvent.ACTION_MOVE && isTouched)
		{
			Log.d("Dev", "ACTION IS MOVE!!");
			gfxToUse = this.getDownGfx();
			
		}
		else
		{
			gfxToUse = this.getUpGfx();
		}
		
		if (gfxToUse != null)
		{
			setBackgroundDrawable(gfxToUse);
		}
		
		return doPerformClick;
	}

	public Point getScaledSize()
	{
		return scaledSize;
	}
	
	public Point getOffset()
	{
		 return offset;
	}
	
	public float getScale()
	{
		return scale;
	}
	
	public void clearView()
	{		
		// Frees the mask bitmap and drops the listener and cached graphic references; isTouched
		// and handleTouch use mask and listner, so they must not be called after this.
		mask.recycle();
		mask = null;
		
		listner = null;
		upGfx = null;
		downGfx = null;
	}
}
