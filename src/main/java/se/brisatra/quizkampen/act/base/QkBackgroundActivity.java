/*
 * Themes the window background, the status bar and a custom toolbar from the user's stored
 * background index, and throttles activity launches. For the PIXDUEL product on Honeycomb or
 * later, any view given to setContentView is wrapped in a frame that draws drifting clouds and a
 * rotating sun drawable behind it. onStart installs the standard action bar layout, paints the
 * toolbar and window, and attaches mActionBar as the custom toolbar view; onStop strips the
 * pattern and empties the custom view again. Subclasses call generateActionBar to put icon buttons
 * or a text button into mActionBar. Any existing logo is then removed, and setActionbarBG re-adds
 * it after the next layout, sized around the buttons.
 */
package se.brisatra.quizkampen.act.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.PinInputActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.views.CustomShapeDrawable;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public abstract class QkBackgroundActivity extends QkActivity {
	/**
	 * Only the presence of this extra is checked, by startActivity, to bypass the launch throttle;
	 * its value is never read.
	 */
	public static final String INTENT_FORCE_OPEN = "force";
	
	/**
	 * Built once in onCreate and handed to setCustomToolbarView on every onStart; both
	 * generateActionBar variants add their views to it.
	 */
	private ViewGroup mActionBar;
	
	/**
	 * Intent of the last launch that passed the throttle, cleared in onActivityResult. It is
	 * compared by reference, so relaunching the same Intent object always passes.
	 */
	private Intent mActivityStarted = null;
	/**
	 * Sum of the measured widths of buttons added in the enterprise product; the enterprise logo
	 * width subtracts twice this sum. It only ever grows.
	 */
	private int minusLogoWidth;
	
	/**
	 * Wall-clock time of the last permitted launch. It starts at 0, so the first throttle check
	 * passes.
	 */
	private long lastStartActivity = 0;
	/**
	 * Null until the icon variant of generateActionBar runs; while null, the logo width is not
	 * clamped to the space beside the buttons.
	 */
	private LinearLayout mButtonHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Title, logo and home views are hidden and custom view display is enabled, so only the
		// view set through setCustomView shows.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowCustomEnabled(true);
		}
		
		mActionBar = new RelativeLayout(this);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// PIXDUEL layouts are inflated against a throwaway FrameLayout without attaching, so the
		// root gets FrameLayout params. They are then routed through setContentView(View) so the
		// cloud wrapper is applied.
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT
					);
			
			final ViewGroup paramsHolder = new FrameLayout(this);
			paramsHolder.setLayoutParams(lp);
			
			setContentView(LayoutInflater.from(this).inflate(layoutResID, paramsHolder, false));
		}
		else {
			super.setContentView(layoutResID);
		}
	}

	@Override
	public void setContentView(View view) {
		// The cloud wrapper positions views with setX and setY, which need Honeycomb; older
		// PIXDUEL devices get the view unwrapped.
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setContentView(generateAnimatedBackgroundCloudsContainer(view));
		}
		else {
			super.setContentView(view);
		}
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setContentView(generateAnimatedBackgroundCloudsContainer(view), params);
		}
		else {
			super.setContentView(view, params);
		}
	}
	
	/**
	 * Children are drawn in the order they are added: six clouds, then the sun over them, then the
	 * content on top, filling the frame.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private ViewGroup generateAnimatedBackgroundCloudsContainer(@NonNull View view) {
		FrameLayout container = new FrameLayout(this);
		
		FrameLayout.LayoutParams fillParentParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT
				);
		FrameLayout.LayoutParams wrapContentParamsWithCentering = 
				new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
		
		container.setId(android.R.id.content);
		
		ImageView spinSun = new ImageView(this);
		
		ImageView[] clouds = new ImageView[6];
		
		// Cloud i (1 to 6) is placed at i sevenths of the screen height; for a 1400 px screen that
		// gives y = 200, 400, and so on up to 1200.
		float oneSeventhTheHeight = screenHeight / 7;
		Resources res = getResources();
		for (int i = 1; i <= clouds.length; i++) {
			clouds[i-1] = new ImageView(this);
			
			ImageView cloud = clouds[i-1];
			// Drawables are looked up by the names animation_cloud1 to animation_cloud6. Any name
			// that does not resolve (identifier 0) falls back to animation_cloud2.
			int identifier = res.getIdentifier("animation_cloud" + i, "drawable", getPackageName());
			if (identifier == 0) {
				identifier = R.drawable.animation_cloud2;
			}
			cloud.setImageDrawable(res.getDrawable(identifier));
			
			clouds[i-1].setScaleType(ScaleType.FIT_CENTER);
			
			// Even-numbered clouds start at x = 0 and odd-numbered ones at half the screen width,
			// so they are staggered horizontally.
			if (i % 2 == 0) {
				clouds[i-1].setX(0);
			}
			else {
				clouds[i-1].setX(screenWidth / 2);
			}
			
			clouds[i-1].setY(i * oneSeventhTheHeight);
			
			// Each cloud slides from one screen width to the left of its position to one width to
			// the right over 60 s at constant speed, restarting forever.
			Animation cloudLtrAnimation = new TranslateAnimation(-screenWidth, screenWidth, 0, 0);
			cloudLtrAnimation.setDuration(60 * 1000);
			cloudLtrAnimation.setRepeatMode(Animation.RESTART);
			cloudLtrAnimation.setRepeatCount(Animation.INFINITE);
			cloudLtrAnimation.setInterpolator(new LinearInterpolator());
			
			clouds[i-1].setAnimation(cloudLtrAnimation);
			
			// Starts are staggered 3 s apart: cloud 1 begins 3 s from now and cloud 6 after 18 s.
			cloudLtrAnimation.setStartTime(
					AnimationUtils.currentAnimationTimeMillis() + i * 3000
					);
			
			container.addView(clouds[i-1], wrapContentParamsWithCentering);
		}
		
		spinSun.setImageDrawable(getResources().getDrawable(R.drawable.animation_bg));
		spinSun.setScaleType(ScaleType.FIT_CENTER);
		// The sun view is sized 2W by 2H further down and shifted by -W/2 and -H/2, so it spans
		// from -W/2 to 3W/2 and its centre lies on the screen centre.
		spinSun.setX(-screenWidth / 2);
		spinSun.setY(-screenHeight / 2);
		
		// The pivot is given in the sun view's own coordinates, W/2 and H/2 from its top-left
		// corner. One full turn takes 50 s, repeating without end.
		RotateAnimation anim = new RotateAnimation(0,360,Animation.ABSOLUTE,screenWidth/2,Animation.ABSOLUTE,screenHeight/2);
		anim.setInterpolator(new LinearInterpolator()); // or another Interpolator
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(50 * 1000);
		spinSun.startAnimation(anim);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth * 2, screenHeight * 2);
		container.addView(spinSun, lp);
		
		container.addView(view, fillParentParams);
		
		return container;
	}
	
	/**
	 * Left empty, so calling hideActionbar on these activities does nothing.
	 */
	@Override
	protected void hideActionbar() {
		
	}
	
	/**
	 * Returns true once more than 4000 ms have passed since the last permitted launch. For
	 * example, a launch at t = 10000 blocks a call at 13000 (3000 ms) but allows one at 14001.
	 */
	public boolean shouldOpenActivity(Context c) {
		long currentTime = System.currentTimeMillis();
		final long millisSinceLastActivityStart = currentTime - lastStartActivity;
		final long openAnyWayAfter = 4000;
		return millisSinceLastActivityStart > openAnyWayAfter;
	} 
	
	/**
	 * The extra stays on the intent, so the launched activity receives it too.
	 */
	public void forceStart(Intent intent) {
		intent.putExtra(INTENT_FORCE_OPEN, true);
		startActivity(intent);
	}
	
	@Override
	public void startActivity(Intent intent) {
		// A launch passes if it is forced, if 4 s have elapsed, if nothing is pending, or if it is
		// the same Intent object; otherwise it is dropped silently. Passing launches use request
		// code 0, so onActivityResult fires on return and clears the pending intent.
		if (intent.hasExtra(INTENT_FORCE_OPEN)
				|| shouldOpenActivity(this) || mActivityStarted == null || mActivityStarted == intent) {
			mActivityStarted = intent;
			lastStartActivity = System.currentTimeMillis();
			super.startActivityForResult(intent, 0);
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Same throttle as startActivity, but without the force check, so the force extra does not
		// bypass it here.
		if (shouldOpenActivity(this) || mActivityStarted == null || mActivityStarted == intent) {
			lastStartActivity = System.currentTimeMillis();
			mActivityStarted = intent;
			super.startActivityForResult(intent, requestCode);
		}
	}
	
	@Override
	public void startActivity(Intent intent, Bundle options) {
		// Below API 16 this overload starts nothing. Above it, the launch skips the throttle and
		// does not update the pending state.
		if (Build.VERSION.SDK_INT >= 16) {
			super.startActivityForResult(intent, 0, options);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result clears the pending launch, so the next start passes through the
		// mActivityStarted == null branch.
		mActivityStarted = null;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void setFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public void setRegularScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * Matches Amazon devices whose model is exactly "Kindle Fire" or starts with "KF". Any
	 * exception is logged and the method returns false.
	 */
	public static boolean isKindleFire(){
	    try {
	        if (android.os.Build.MANUFACTURER.equals("Amazon") && 
	        		(android.os.Build.MODEL.equals("Kindle Fire") 
	        		|| android.os.Build.MODEL.startsWith("KF"))) {
	            return true;
	        }
	    }
	    catch (Exception e) {
	        Log.e(QkBackgroundActivity.class.getName(), "isKindleFire()", e);
		}		
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each time the options menu is created, the standard custom view is reinstalled and
		// repainted.
		initActionBar();
		setActionbarBG();
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Each colour helper below reads the stored background index and maps it through QkColorHelper
	 * to the matching palette colour.
	 */
	public static int getActionbarBackgroundColorInt(@NonNull Context context) {
		int bgInt = QkSettingsHelper.getBackgroundInt(context);
		return QkColorHelper.getActionbarColor(bgInt, context);
	}
	
	public static int getBackgroundColorInt(Activity act) {
		int bgInt = QkSettingsHelper.getBackgroundInt(act);
		return QkColorHelper.getBackgroundColor(bgInt, act);
	}
	
	public static int getActiveCellColor(Activity act) {
		int bgInt = QkSettingsHelper.getBackgroundInt(act);
		return QkColorHelper.getActiveCellNormalColor(bgInt, act);
	}
	
	public static int getActiveCellPressedColor(Activity act) {
		int bgInt = QkSettingsHelper.getBackgroundInt(act);
		return QkColorHelper.getActiveCellPressedColor(bgInt, act);
	}
	
	public static int getInactiveCellColor(Activity act) {
		int bgInt = QkSettingsHelper.getBackgroundInt(act);
		return QkColorHelper.getInactiveCellNormalColor(bgInt, act);
	}
	
	public static int getInactiveCellPressedColor(Activity act) {
		int bgInt = QkSettingsHelper.getBackgroundInt(act);
		return QkColorHelper.getInactiveCellPressedColor(bgInt, act);
	}
	
	public static void setBackgroundWithPattern(Activity act, int colorInt) {
		ShapeDrawable bgShape = new CustomShapeDrawable(new RectShape(), colorInt);
		
		// PIXDUEL gets a flat colour. Other products layer the bg drawable over the colour,
		// because the first layer is drawn at the bottom.
		if (ProductHelper.getProduct(act) == ProductHelper.PRODUCT_PIXDUEL) {
			act.getWindow().setBackgroundDrawable(bgShape);
		}
		else {
			Drawable bgDrawable = act.getResources().getDrawable(R.drawable.bg);
			Drawable[] bgArray = {bgShape, bgDrawable};
			LayerDrawable bgLayers = new LayerDrawable(bgArray);
			act.getWindow().setBackgroundDrawable(bgLayers);	
		}
	}
	
	public static void setBackgroundWithPattern(Activity act) {
		int colorInt = getBackgroundColorInt(act);
		setBackgroundWithPattern(act, colorInt);
	}
	
	protected void setBackgroundWithPattern() {
		// Goes through getBgInt, so a subclass overriding it changes the colour used here and in
		// onStart.
		int colorInt = getBgInt(this);
		setBackgroundWithPattern(this, colorInt);
	}
	
	protected void setBackgroundWithoutPattern() {
		int colorInt = getBackgroundColorInt(this);
		ShapeDrawable bgShape = new CustomShapeDrawable(new RectShape(), colorInt);
		getWindow().setBackgroundDrawable(bgShape);
	}
	
	protected void setBackgroundWithoutPattern(int index) {
		// The index selects the palette entry directly, ignoring the stored setting.
		int colorInt = QkColorHelper.getBackgroundColor(index, this);
		ShapeDrawable bgShape = new CustomShapeDrawable(new RectShape(), colorInt);
		getWindow().setBackgroundDrawable(bgShape);
	}
	
	protected void setActionbarBG(final int colorInt) {
		final ViewGroup actionView = getToolbar();
		if (actionView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// From Lollipop, the status bar is set to a darker version of the toolbar colour,
				// using a factor of 0.6.
				getWindow().setStatusBarColor(
						QkColorHelper.darker(colorInt, .6f)
						);
			}
			
			ShapeDrawable bg = new CustomShapeDrawable(new RectShape(), colorInt);
			
			Drawable topBar = getResources().getDrawable(R.drawable.topbar);
			Drawable[] layers = {bg, topBar};
			LayerDrawable layerDrawable = new LayerDrawable(layers);
			
			actionView.setBackgroundDrawable(layerDrawable);
			
			// The logo needs the toolbar's real width and height, so it is built on the first
			// global layout. The listener removes itself so it runs only once per added logo.
			if (actionView.findViewById(R.id.toolbar_logo) == null) {
				actionView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
					    @Override
					    public void onGlobalLayout() {
					    	// removeOnGlobalLayoutListener exists from API 16; older versions need
					    	// the deprecated name.
					    	if (Build.VERSION.SDK_INT < 16) {
					    		actionView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					    	} else {
					    		actionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					    	}
					    	
							final Context context = QkBackgroundActivity.this;
							
							// The logo is 60% of the toolbar height, truncated; a 56 px toolbar
							// gives 33 px.
							final int logoHeight
							= (int) (actionView.getHeight() * 0.6);

							// The width follows the drawable's aspect ratio; a ratio of 4 with a
							// 33 px height gives 132 px.
							int logoWidth
							= (int) (FeoGraphicsHelper.getAspectRatio(
									context, R.drawable.logo_top_logo
									) * (logoHeight)
							);
							
							// Keeps the logo inside the space left of the buttons, with 15 dp to
							// spare. With a 1080 px toolbar and a 300 px holder, a 900 px logo
							// shrinks to 780 px minus 15 dp.
							if (mButtonHolder != null) {
					        	int maxw = actionView.getWidth() - mButtonHolder.getWidth();
					        	if (logoWidth > maxw) {
					        		logoWidth = maxw - DpHelper.asIntPixels(15, QkBackgroundActivity.this);
					        	}
					        }
							
							final boolean isEnterprise = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
							if (mButtonHolder != null) {
								int maxw = actionView.getWidth() - mButtonHolder.getWidth();
								if (logoWidth > maxw) {
									logoWidth = maxw - DpHelper.asIntPixels(15, QkBackgroundActivity.this);
								}
							}
							
							RelativeLayout.LayoutParams lp = null;
							View logo;
							// The PIN screen gets a full-width image. Enterprise gets an
							// auto-fitting single line of company name with an endless marquee.
							// All other screens get a left-aligned image with side margins.
							if (QkBackgroundActivity.this instanceof PinInputActivity) {
								logo = new ImageView(QkBackgroundActivity.this);
								((ImageView)logo).setImageResource(R.drawable.logo_top_logo);
								((ImageView)logo).setScaleType(ScaleType.FIT_CENTER);
								lp = new RelativeLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										logoHeight);
							}
							else if (isEnterprise) {
								logo = new FeoAutoFitTextView2(QkBackgroundActivity.this);
								((TextView)logo).setSingleLine();
								QkEnterpriseConfigurationHelper.getInstance(context)
								.loadCompanyName(QkBackgroundActivity.this, (TextView)logo);
								
								// Leaves room for the buttons on both sides. With a 1080 px
								// toolbar and 120 px of accumulated button width, the width is 840
								// px minus 15 dp.
								final int maxWidth = actionView.getWidth() 
										- minusLogoWidth * 2
										- DpHelper.asIntPixels(15, QkBackgroundActivity.this);
								
								lp = new RelativeLayout.LayoutParams(
										maxWidth,
										logoHeight);
								
								((TextView)logo).setGravity(Gravity.CENTER);
								((TextView)logo).setEllipsize(TruncateAt.MARQUEE);
								((TextView)logo).setMarqueeRepeatLimit(-1);
								((TextView)logo).setHorizontallyScrolling(true);
							}
							else {
								logo = new ImageView(QkBackgroundActivity.this);
								((ImageView)logo).setImageResource(R.drawable.logo_top_logo);
								((ImageView)logo).setScaleType(ScaleType.FIT_CENTER);
								lp = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
								lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
								int startMargin = (int)context.getResources().getDimension(R.dimen.qk_side_margin);
								lp.setMargins(startMargin, 0, startMargin, 0);
							}
									
							// The enterprise logo is centred both ways; the others are centred
							// only vertically.
							lp.addRule(isEnterprise ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.CENTER_VERTICAL);

							// The id is how the check above and generateActionBar find this logo
							// and remove it.
							logo.setId(R.id.toolbar_logo);
							
							// The logo is added only when a custom toolbar view exists. From Jelly
							// Bean MR1, non-enterprise logos are placed left of the button holder.
							if (getCustomToolbarView() != null) {
								if (isEnterprise)
									lp.addRule(RelativeLayout.CENTER_IN_PARENT);
								else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
									lp.addRule(RelativeLayout.LEFT_OF, R.id.actionbar_button_holder);
								getCustomToolbarView().addView(logo, lp);
							}
					    }
		       });
		   }
		}
	}
	
	/**
	 * Hook for the window background colour used by setBackgroundWithPattern() and setEmtpyBg.
	 */
	protected int getBgInt(Activity act) {
		return getBackgroundColorInt(act);
	}
	
	/**
	 * Hook for the toolbar colour used by setActionbarBG().
	 */
	protected int getActionbarBgInt(Activity act) {
		return getActionbarBackgroundColorInt(act);
	}
	
	private void setEmtpyBg() {
		int colorInt = getBgInt(this);
		getWindow().setBackgroundDrawable(new ColorDrawable(colorInt));
	}
	
	private void setEmptyActionBar() {
		// The cast requires the custom view's root to be a RelativeLayout; any other type throws
		// ClassCastException.
		RelativeLayout actionView = (RelativeLayout) (getSupportActionBar() == null ? null : getSupportActionBar().getCustomView());
		if (actionView != null) {
			actionView.removeAllViews();
			actionView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	
	public void setActionbarBG() {
		int colorInt = getActionbarBgInt(this);
		setActionbarBG(colorInt);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The patterned background and the toolbar content are torn down while stopped; onStart
		// rebuilds both.
		setEmtpyBg();
		setEmptyActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();

	    RelativeLayout actionView = (RelativeLayout) (getSupportActionBar() == null ? null : getSupportActionBar().getCustomView());
		
		// The standard layout is reinstalled only when a custom view already exists.
		if (actionView != null) initActionBar();
		    
	    setActionbarBG();	    	    
	    
		setBackgroundWithPattern();
		
		// Runs after the painting above on every start, reattaching the same mActionBar instance.
		setCustomToolbarView(mActionBar);
	}
	
	public void generateActionBar(List<ImageView> buttons) {
		// Any earlier button holder is found by its id and removed before a new one is built, so
		// repeated calls replace the holder instead of stacking.
		final int padding = FeoGraphicsHelper.getStyledAttributePixelSize(QkBackgroundActivity.this, R.attr.topbar_padding);
        
		View holder = null;
        for (int i = 0; i < mActionBar.getChildCount(); i++) {
        	View v = mActionBar.getChildAt(i);
        	if (v.getId() == R.id.actionbar_button_holder) {
        		holder = v;
        		break;
        	}
        }

        if (holder != null) mActionBar.removeView(holder);
        
		mButtonHolder = new LinearLayout(this);
        mButtonHolder.setBackgroundColor(Color.TRANSPARENT);
        mButtonHolder.setOrientation(LinearLayout.HORIZONTAL);
        mButtonHolder.setId(R.id.actionbar_button_holder);
        
        final boolean isEnterprise = ProductHelper.getProduct(QkBackgroundActivity.this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;

        RelativeLayout.LayoutParams lp;
        // In enterprise the holder fills the toolbar; otherwise it wraps its buttons and hugs the
        // right edge.
        if (isEnterprise) {
            lp = new RelativeLayout.LayoutParams(
            		LayoutParams.MATCH_PARENT,
            		LayoutParams.MATCH_PARENT
            		);
		} else {
			lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT
					);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        
        mButtonHolder.setPadding(0, 0, padding, 0);
		
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		// The height comes from the theme's actionBarSize and stays 0 if the attribute does not
		// resolve.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
        
		Toolbar.LayoutParams params = new Toolbar.LayoutParams(
				LayoutParams.MATCH_PARENT, actionBarHeight
				);
		
		mActionBar.setLayoutParams(params);
        
        final int buttonWidth = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.topbar_icon_width);
        final int buttonHeight = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.topbar_icon_height);
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        
        // sidePadding starts from the logo's current left padding; in enterprise, each button's
        // measured width is added to it.
        View logoTitle = findViewById(R.id.toolbar_logo);
        int sidePadding = 0;
        if (logoTitle != null) {
        	sidePadding = logoTitle.getPaddingLeft();
        }
        
        for (ImageView button : buttons) {
        	// For the wrapper type, its frameLayout is added to the holder rather than the
        	// ImageView itself.
        	if (button instanceof GameTableActivity.ImageViewNotificationWrapperHack) {
    			GameTableActivity.ImageViewNotificationWrapperHack h = (GameTableActivity.ImageViewNotificationWrapperHack) button;
    			h.setScaleType(ScaleType.FIT_CENTER);
    			h.setClickable(true);
    			
            	if (isEnterprise) {
        			CharSequence contentDescription = button.getContentDescription();
        			// In enterprise, the settings button (matched by content description) goes to
        			// the front with a weight-1 spacer after it, pushing the rest to the right
        			// edge. For buttons A, settings, B the order becomes settings, spacer, A, B.
        			if (!TextUtils.isEmpty(contentDescription) && contentDescription.toString().contentEquals(getString(R.string.settings_desc))) {
						mButtonHolder.setPadding(padding, 0, 0, 0);
        				mButtonHolder.addView(getSpacerView(), 0);
        				mButtonHolder.addView(h.frameLayout, 0, buttonParams);
        			}
        			else {
        				mButtonHolder.addView(h.frameLayout, buttonParams);	
					}
            	}
    			else mButtonHolder.addView(h.frameLayout, buttonParams);
			}
        	else {
            	if (isEnterprise) {
        			CharSequence contentDescription = button.getContentDescription();
        			if (!TextUtils.isEmpty(contentDescription) && contentDescription.toString().contentEquals(getString(R.string.settings_desc))) {
						mButtonHolder.setPadding(padding, 0, 0, 0);
        				mButtonHolder.addView(getSpacerView(), 0);
        				button.setClickable(true);
        				mButtonHolder.addView(button, 0, buttonParams);
        			}
        			else {
        				button.setClickable(true);
        				mButtonHolder.addView(button, buttonParams);	
					}
            	}
    			else {
    				button.setClickable(true);
    				mButtonHolder.addView(button, buttonParams);
    			}
        	}
        	
        	button.setScaleType(ScaleType.FIT_CENTER);
        	
			if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
				// measure(0, 0) measures with UNSPECIFIED limits, giving the button's natural
				// width.
				button.measure(0, 0);
				sidePadding += button.getMeasuredWidth();
				minusLogoWidth += button.getMeasuredWidth();
			}
		}
        
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE && logoTitle != null) {
			// Both sides get the summed padding, plus the topbar padding on the left.
			logoTitle.setPadding(sidePadding + padding, 0, sidePadding, 0);
		}
        
        mActionBar.addView(mButtonHolder, lp);
        
        // The old logo is dropped so setActionbarBG rebuilds it after layout, sized against the
        // new holder; getToolbar must not be null here.
        View v = getToolbar().findViewById(R.id.toolbar_logo);
        if (v != null) {
        	((ViewGroup) v.getParent()).removeView(v);
        	setActionbarBG();
        }
        
	}
	
	public void generateActionBar(String textButtonText, View.OnClickListener onTextButtonClick) {
		final int padding = FeoGraphicsHelper.getStyledAttributePixelSize(QkBackgroundActivity.this, R.attr.topbar_padding);
        
		// Any earlier text button is found by its id and removed before the new one is added.
		View holder = null;
        for (int i = 0; i < mActionBar.getChildCount(); i++) {
        	View v = mActionBar.getChildAt(i);
        	if (v.getId() == R.id.actionbar_text_button) {
        		holder = v;
        		break;
        	}
        }

        if (holder != null) mActionBar.removeView(holder);
        
		TextView textButton = new TextView(this);
		textButton.setTextColor(getResources().getColor(android.R.color.white));
		textButton.setTypeface(FeoGraphicsHelper.getBoldFont(this));
		textButton.setText(textButtonText);
		textButton.setOnClickListener(onTextButtonClick);
		textButton.setGravity(Gravity.CENTER);
		textButton.setId(R.id.actionbar_text_button);
		
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
        
		Toolbar.LayoutParams params = new Toolbar.LayoutParams(
				LayoutParams.MATCH_PARENT, actionBarHeight
				);
		
		mActionBar.setLayoutParams(params);
        
        final int buttonHeight = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.topbar_icon_height);
        
        View logoTitle = findViewById(R.id.toolbar_logo);
        int sidePadding = 0;
        if (logoTitle != null) {
        	sidePadding = logoTitle.getPaddingLeft();
        }
        
        // The text button is twice the icon height wide; a 48 px icon height gives 96 by 48 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        		buttonHeight * 2,
        		buttonHeight
        		);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins(0, 0, padding, 0);
        
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE && logoTitle != null) {
			logoTitle.setPadding(sidePadding + padding, 0, sidePadding, 0);
		}
        
        mActionBar.addView(textButton, lp);
        
        // As with the icon variant, the logo is removed and rebuilt after layout to fit beside the
        // new button.
        View v = getToolbar().findViewById(R.id.toolbar_logo);
        if (v != null) {
        	((ViewGroup) v.getParent()).removeView(v);
        	setActionbarBG();
        }
	}
	
	private View getSpacerView() {
		// Zero size with weight 1 makes this view absorb all free width in the horizontal holder.
		View view = new View(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
		lp.weight = 1;
        view.setLayoutParams(lp);
        
        return view;
	}
	
	public void initActionBar() {
		// Each call replaces the current custom view with a fresh standard_actionbar layout.
		if (getSupportActionBar() != null)
		    getSupportActionBar().setCustomView(R.layout.standard_actionbar);
	}
}
