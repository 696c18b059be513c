/*
 * A confirmation popup for lifelines (power-ups). It shows the chosen power-up's picture and
 * description, a go button holding the coin cost, a use label and a lightning icon, and above all
 * a row of tabs for switching between lifelines. The constructor builds the description area and
 * go button. setTabs must then run to inflate the tab layout and fill three parallel lists (tab,
 * enlarged active overlay, "free" banner) indexed by tab position. updateLifelineGUI stores the
 * current lifeline that the click handlers and razzle callbacks read, and updateFreeLifelineGUI
 * marks free tabs. Clicks go to LifelineConfirmListener, and each razzle animation ends in a
 * delayed lifelineConfirmUse call.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * lifelinePopupView and lifelineBankView come from LifelinePopupAndCoinsView; every layout step
 * below adds into or measures against them.
 */
public class LifelineConfirmView extends LifelinePopupAndCoinsView {
	private final LifelineConfirmListener lifelineConfirmListener;
	
	private Handler handler;
	
	
	private RelativeLayout goButton;
	public TextView costTextView;
	public TextView useTextView;
	private ImageSwitcher lightning;
	/**
	 * Durations in ms: the coin value counts over COINS_RAZZLE_TIME, and the same value is the
	 * minimum delay before lifelineConfirmUse in doCoinRazzle.
	 */
	public static final int COINS_RAZZLE_TIME = 600; // ms
	public static final int FREE_RAZZLE_TIME = 1000; // ms
	
	/**
	 * Created once in initAnimations and reused on every razzle.
	 */
	public Animation coinRazzleAnimationLightning;
	
	public Animation freeRazzleAnimationLightning;
	public TranslateAnimation freeRazzleAnimationTranslation;
	
	private RelativeLayout tabsWrapper;
	
	/**
	 * Rebuilt by setTabs; entry i here, in tabButtonsActive and in tabButtonBanners all belong to
	 * the same lifeline, so the three lists must stay the same length and order.
	 */
	public ArrayList<LifelineTabButton> tabButtons;
	private ArrayList<LifelineTabButtonActive> tabButtonsActive;
	private ArrayList<LifelineTabBanner> tabButtonBanners;
	
	/**
	 * The lifeline the popup currently shows; the go click and the delayed use callbacks read it
	 * when they fire, not when they were set up, and clearView sets it to null.
	 */
	public QkLifelineViewData qkLifelineViewData;
	
	private ImageView powerupImageView;
	private TextView powerupDescriptionTextView;
	
	private LinearLayout descriptionWrapper;
	
	/**
	 * Tab and banner sizes in pixels, set in setTabs before setTabViewSize, the active overlays
	 * and the banners read them.
	 */
	private int bannerWidth;
	private int bannerHeight;
	
	private int tabWidth;
	private int tabHeight;
	private int tabButtonWidth;
	private int tabButtonHeight;

	/**
	 * The active tab and its area are drawn 20% larger: with a tabHeight of 100 the active list is
	 * 120 high.
	 */
	public static final float TAB_SCALE_FACTOR = 1.2f;

	public interface LifelineConfirmListener {
		void lifelineConfirmGoClicked(QkLifelineViewData qkLifelineViewData);
		
		void lifelineConfirmUse(QkLifelineViewData qkLifelineViewData);
		
		void lifelineConfirmCloseClicked();
		
		void lifelineConfirmTabClicked(QkLifelineViewData qkLifelineViewData);

		void lifelineConfirmStoreClicked();
	}

	/**
	 * instance field initializers, including lightningFactory, have already run when initGUI is
	 * called here, so initGoButton can hand the factory to the ImageSwitcher.
	 */
	LifelineConfirmView(Context context, int cardWidth, int cardHeight, int marginHeight, final LifelineConfirmListener lifelineConfirmListener){
		super(context, cardWidth);
		this.lifelineConfirmListener = lifelineConfirmListener;
		this.handler = new Handler();
		
		initGUI(cardWidth, cardHeight, marginHeight);
	}
	
	/**
	 * initConfirmView must run before initGoButton because the go button is added into
	 * descriptionWrapper; the go click sends whatever qkLifelineViewData holds at click time,
	 * which is null until updateLifelineGUI runs.
	 */
	public void initGUI(int cardWidth, int cardHeight, int marginHeight) {
		// Starts hidden; the view stays gone until a caller shows it.
		setVisibility(View.GONE);
	
		initAnimations();
		initConfirmView(cardWidth);
		initGoButton(cardWidth);
		
		goButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				lifelineConfirmListener.lifelineConfirmGoClicked(qkLifelineViewData);
			}
		});
		
		lifelinePopupView.popupCloseButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				lifelineConfirmListener.lifelineConfirmCloseClicked();
			}
		});
	}
	
	public void initAnimations(){
		// Moves the view upward by its own full height (Y from 0 to -1.0 of itself); fillAfter
		// keeps the banner at the end position once the animation stops.
		freeRazzleAnimationTranslation = new TranslateAnimation(
			    Animation.RELATIVE_TO_SELF, 0,             Animation.RELATIVE_TO_SELF, 0,
			    Animation.RELATIVE_TO_SELF, 0,             Animation.RELATIVE_TO_SELF, -1.0f
			    );
		
		freeRazzleAnimationTranslation.setDuration(FREE_RAZZLE_TIME);  
		freeRazzleAnimationTranslation.setFillAfter(true);
		freeRazzleAnimationTranslation.setInterpolator(new AccelerateDecelerateInterpolator());
		
		// Fade-ins for the lightning icon, one timed for the free path and one for the coin path.
		freeRazzleAnimationLightning = AnimationFactory.fadeInAnimation(FREE_RAZZLE_TIME, 0);
		coinRazzleAnimationLightning = AnimationFactory.fadeInAnimation(COINS_RAZZLE_TIME, 0);

	}
	
	public void initConfirmView(int cardWidth){
		
		// Top and bottom padding are each 40% of the popup title height, e.g. a 50 px title gives
		// 20 px.
		final int descriptionPaddingTop     = (int) (0.40f * (lifelinePopupView.popupTitleHeight));
		final int descriptionPaddingBottom  = (int) (0.40f * (lifelinePopupView.popupTitleHeight));

		// About 77.9% of the card width, e.g. 620 px gives 483 px; initGoButton uses the same
		// formula so image, text and button line up at one width.
		final int goButtonWidth            = (int) (0.779032258f * cardWidth);
		
		descriptionWrapper = new LinearLayout(getContext());
		descriptionWrapper.setOrientation(LinearLayout.VERTICAL);
		
		descriptionWrapper.setPadding(0, descriptionPaddingTop, 0, descriptionPaddingBottom);	
		descriptionWrapper.setBackgroundDrawable(lifelinePopupView.popupBackground);
		// setTabViewSize reads this id back with getId() to place the tab wrapper below the
		// description.
		descriptionWrapper.setId(235235); // fixed id so the tabs can be placed below it
		
		lifelinePopupView.addDescriptionView(descriptionWrapper);
		
		
		powerupDescriptionTextView = new TextView(getContext());
		FeoGraphicsHelper.addMiguelStyle3(powerupDescriptionTextView);

		powerupDescriptionTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
		// Exactly two lines are reserved so the box keeps one height whatever description is
		// shown.
		powerupDescriptionTextView.setLines(2);
		powerupDescriptionTextView.setMaxLines(2);
		powerupDescriptionTextView.setGravity(Gravity.CENTER);
		
		int powerupDescriptionTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_medium);
		powerupDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, powerupDescriptionTextSize);
		
	
		LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(goButtonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
			
		powerupImageView = new ImageView(getContext());
		
		// descriptionWrapper children end up in this order: image, description text, then the go
		// button added by initGoButton.
		descriptionWrapper.addView(powerupImageView, imageViewParams);
		
		
		
		LinearLayout.LayoutParams descriptionTextViewParams = new LinearLayout.LayoutParams(goButtonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		descriptionTextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Half the bottom padding is left between the description text and the go button.
		descriptionTextViewParams.setMargins(0, 0, 0, descriptionPaddingBottom / 2);
		
		
				descriptionWrapper.addView(powerupDescriptionTextView, descriptionTextViewParams);
	}
	
	public void initGoButton(int cardWidth) {
		final int goButtonWidth = (int) (0.779032258f * cardWidth);
		// Height follows the aspect ratio of the popup_use_powerup drawable: 483 px wide with a
		// ratio of 4 gives 120 px.
		final int goButtonHeight = (int) (goButtonWidth * (1f / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_use_powerup)));
		
		goButton = new RelativeLayout(getContext());
		goButton.setClickable(true);
			
		goButton.setBackgroundResource(R.drawable.popup_use_button_selector);
		
		LinearLayout.LayoutParams goButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		goButtonLayoutParams.width = goButtonWidth;
		goButtonLayoutParams.height = goButtonHeight;
		goButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		RelativeLayout.LayoutParams costTextParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The cost box takes about 12% of the button width and 36% of its height, pinned to the
		// right edge with a margin of about 17% of the width.
		costTextParams.width        = (int) (0.124223602f * goButtonWidth);
		costTextParams.height       = (int) (0.362903226f * goButtonHeight);
		int costTextMarginRight		= (int) (0.173913043f * goButtonWidth);
		
		costTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		costTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		costTextParams.setMargins(0, 0, costTextMarginRight, 0);
		
		costTextView = new FeoAutoFitTextView2(getContext());
		FeoGraphicsHelper.addMiguelStyle1(costTextView);

		
		costTextView.setMaxLines(1);
		costTextView.setGravity(Gravity.CENTER);
		costTextView.setLayoutParams(costTextParams);
		
		goButton.addView(costTextView, costTextParams);
		
		lightning = new ImageSwitcher(getContext());
		// The factory must be set before any setImageResource call, because the switcher builds
		// its child image views through it.
		lightning.setFactory(lightningFactory);
		
		int lightningHeight         = goButtonHeight;
		// The lightning icon is as tall as the button, and its width comes from the icon
		// drawable's aspect ratio.
		int lightningWidth          = (int) (lightningHeight * FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_use_powerup_icon));
		
		RelativeLayout.LayoutParams lightningParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lightningParams.width   = lightningWidth;
		lightningParams.height  = lightningHeight;

		lightningParams.addRule(RelativeLayout.CENTER_VERTICAL);
		lightningParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		lightningParams.setMargins(0, 0, 0, 0);
		
		goButton.addView(lightning, lightningParams);
		
		
		
		RelativeLayout.LayoutParams useTextParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		useTextParams.width    = (int) (0.435483871f * goButtonWidth);
		useTextParams.height   = (int) (0.470000000f * goButtonHeight);
		// The use label starts where the lightning icon ends, so the two never overlap.
		int useTextLeftMargin  = lightningWidth;
		
		useTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		useTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		useTextParams.setMargins(useTextLeftMargin, 0, 0, 0);
		
		useTextView = new FeoAutoFitTextView2(getContext());
		useTextView.setMaxLines(1);
		FeoGraphicsHelper.addMiguelStyle1(useTextView);

		
		useTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		useTextView.setLayoutParams(useTextParams);
		
		goButton.addView(useTextView, useTextParams);
		
		
		// The button goes inside descriptionWrapper, below the description text.
		descriptionWrapper.addView(goButton, goButtonLayoutParams);	
	}

	/**
	 * Sizes the four inflated containers and then attaches tabsWrapper to the popup. The base and
	 * tab lists get tabHeight, and the active list is scaled up. The banner list also makes room
	 * for the banner: with tabHeight 100 and bannerHeight 30 the active list is 120 high and the
	 * banner list 150. It runs at the end of setTabs once every size is known.
	 */
	public void setTabViewSize() {
		{
			final FrameLayout tabsBg = (FrameLayout) tabsWrapper.findViewById(R.id.lifelineTabsBg);
			android.view.ViewGroup.LayoutParams lp = tabsBg.getLayoutParams();
			lp.width = tabWidth;
			lp.height = tabHeight;
			tabsBg.setLayoutParams(lp);
		}

		{
			final LinearLayout tabsList = (LinearLayout) tabsWrapper.findViewById(R.id.lifelineTabs);
			android.view.ViewGroup.LayoutParams lp = tabsList.getLayoutParams();
			lp.width = tabWidth;
			lp.height = tabHeight;
			tabsList.setLayoutParams(lp);
		}

		{
			final RelativeLayout tabsActiveList = (RelativeLayout) tabsWrapper.findViewById(R.id.lifelineTabsActive);
			android.view.ViewGroup.LayoutParams lp = tabsActiveList.getLayoutParams();
			lp.width = tabWidth;
			lp.height = (int) (tabHeight * TAB_SCALE_FACTOR);
			tabsActiveList.setLayoutParams(lp);
		}

		{
			final LinearLayout tabsBannerList = (LinearLayout) tabsWrapper.findViewById(R.id.lifelineTabBanners);
			android.view.ViewGroup.LayoutParams lp = tabsBannerList.getLayoutParams();
			lp.width = tabWidth;
			lp.height = (int) (tabHeight * TAB_SCALE_FACTOR + bannerHeight);
			tabsBannerList.setLayoutParams(lp);
		}

		// The wrapper gets the same size as the banner list
		RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		wlp.width = tabWidth;
		wlp.height = (int) (tabHeight * TAB_SCALE_FACTOR + bannerHeight);
		// Anchors the tab wrapper under descriptionWrapper through its fixed id.
		wlp.addRule(RelativeLayout.BELOW, descriptionWrapper.getId());


		lifelinePopupView.addView(tabsWrapper, wlp);
	}

	/**
	 * freeLifelines is indexed by lifeline type. Types in QkLifeline.LIFELINES_SUPPORT with no
	 * entry or an entry of -1 get no tab. Every other type gets a normal tab button and an active
	 * overlay, in LIFELINES_SUPPORT order, and only the normal button is clickable. Sizes depend
	 * on the final tab count, so they are computed after the loop.
	 */
	public void setTabs(final ArrayList<Integer> freeLifelines, QkSettingsHelper qkSettingsHelper) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		// Inflated with no parent; its real layout params are built later in setTabViewSize.
		tabsWrapper = (RelativeLayout) inflater.inflate(R.layout.lifeline_confirm, null, false);
		LinearLayout lifelineTabButtons       = (LinearLayout) tabsWrapper.findViewById(R.id.lifelineTabs);
		RelativeLayout lifelineTabActive      = (RelativeLayout) tabsWrapper.findViewById(R.id.lifelineTabsActive);
		LinearLayout lifelineTabBanners       = (LinearLayout) tabsWrapper.findViewById(R.id.lifelineTabBanners);
		
		OnClickListener tabClickListener = new OnClickListener() {

			public void onClick(View v) {
				// The cast holds because this listener is attached only to LifelineTabButton
				// instances; the tab's own view data goes to the listener, then a sound plays.
				LifelineTabButton lb = (LifelineTabButton) v;
				lifelineConfirmListener.lifelineConfirmTabClicked(lb.viewData);
				SoundHandler.getInstance(getContext()).playSound(getContext(), 21);
			} 
		};
		
		tabButtons = new ArrayList<LifelineTabButton>();
		tabButtonsActive = new ArrayList<LifelineTabButtonActive>();
		tabButtonBanners = new ArrayList<LifelineTabBanner>();
		
		
		for(int type : QkLifeline.LIFELINES_SUPPORT) {
			if(type >= freeLifelines.size() || freeLifelines.get(type) == -1) { // Skip lifelines without an entry or marked as unavailable
				continue;
			}
			
			QkLifelineViewData qkLifelineViewData = qkSettingsHelper.getLifelineDetails(type);
			
			// Weight 1 makes every tab take an equal share of the row.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				
			LifelineTabButton lb = new LifelineTabButton(getContext(), qkLifelineViewData);
			lifelineTabButtons.addView(lb, lp);
		
			tabButtons.add(lb);
			
			LifelineTabButtonActive lba = new LifelineTabButtonActive(getContext(), qkLifelineViewData);
			// Overlays stack in a RelativeLayout; LifelineTabButtonActive.setActive later gives
			// each its size and left margin.
			lifelineTabActive.addView(lba);
			
			tabButtonsActive.add(lba);
			
			lb.setOnClickListener(tabClickListener);
		}
		
		
		
		tabWidth             = lifelinePopupView.popupWidth;
		tabHeight            = lifelinePopupView.popupTitleHeight;
		tabButtonHeight      = tabHeight;
		// Each tab gets an equal share of the popup width, e.g. 600 px over 3 tabs gives 200 px;
		// the banner is 90% of that (180 px) and its height follows the label drawable's aspect
		// ratio.
		tabButtonWidth       = (int) (tabWidth/(float)tabButtons.size());
		bannerWidth          = (int) (tabButtonWidth * 0.9f);
		bannerHeight         = (int) (bannerWidth * (1f / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_tabs_label)));

		// A second pass is needed because setTabImage needs the final count to tell side tabs from
		// middle ones. Banners are created here, after bannerWidth and bannerHeight are set,
		// because their constructor reads them.
		for(int i = 0; i < tabButtons.size(); i++){
			tabButtons.get(i).setTabImage(i, tabButtons.size());
			tabButtonsActive.get(i).setTabImage(i, tabButtons.size());
			
			LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			LifelineTabBanner ltb = new LifelineTabBanner(getContext());
			lifelineTabBanners.addView(ltb, tlp);
			tabButtonBanners.add(ltb);
		}

		setTabViewSize();
	}
	
	/**
	 * Stores the lifeline and fills the popup from it: LIFELINE_5050 and LIFELINE_STATS get their
	 * own icons and any other type shares the third.
	 */
	public void updateLifelineGUI(QkLifelineViewData qkLifelineViewData){
		this.qkLifelineViewData = qkLifelineViewData;
		lifelinePopupView.setPopupTitle(getContext().getResources().getString(R.string.lifeline_powerups_title));

		int res;

		switch(qkLifelineViewData.type) {
			case QkLifeline.LIFELINE_5050:
				res = R.drawable.tutorial_powerup_icon_1;
				break;
			case QkLifeline.LIFELINE_STATS:
				res = R.drawable.tutorial_powerup_icon_2;
				break;
			default:
				res = R.drawable.tutorial_powerup_icon_3;
		}
		powerupImageView.setImageResource(res);

		powerupDescriptionTextView.setText(qkLifelineViewData.description);

		// Shows the coin cost as plain digits; updateFreeLifelineGUI may later replace it with the
		// free text, so it must run after this method.
		costTextView.setText(""+qkLifelineViewData.coins);
		useTextView.setText(qkLifelineViewData.button);
		
		// Clearing the in-animation makes the reset to the inactive lightning icon instant instead
		// of replaying a fade.
		lightning.setInAnimation(null);
		lightning.setImageResource(R.drawable.popup_use_powerup_icon);
	}
	
	/**
	 * Counts the bank display from coinsBefore to coinsNow over COINS_RAZZLE_TIME while the
	 * lightning fades to its active icon. Only after the longer of 600 ms and the fade's duration
	 * does the listener get lifelineConfirmUse, so the animation is seen first.
	 */
	public void doCoinRazzle(long coinsBefore, long coinsNow) {
		Log.d("yo", "Doing coin razzle from " + coinsBefore + ", to " + coinsNow);
		lifelineBankView.doCoinRazzle(COINS_RAZZLE_TIME, coinsBefore, coinsNow);

		lightning.setInAnimation(coinRazzleAnimationLightning);
		lightning.setImageResource(R.drawable.popup_use_powerup_icon_active);

		
		// Runs on this view's message queue; the lifeline passed is the one current when the
		// runnable fires.
		postDelayed(new Runnable() {
			public void run() {
				if(lifelineConfirmListener != null) {
					lifelineConfirmListener.lifelineConfirmUse(qkLifelineViewData);
				}
			}
		}, Math.max(COINS_RAZZLE_TIME, coinRazzleAnimationLightning.getDuration()));
	}
	
	/**
	 * Three steps run off one start time. The current tab's banner slides up for the translation's
	 * duration. When that ends, the lightning fades to the free icon. lifelineConfirmUse fires at
	 * half the translation time plus the lightning fade time: with both at 1000 ms the icon swaps
	 * at 1000 ms and use fires at 1500 ms.
	 */
	public void doFreeRazzle() {
		
		postDelayed(new Runnable() {
			public void run() {
				if(lightning != null) {
					lightning.setInAnimation(freeRazzleAnimationLightning);
					
					lightning.setImageResource(R.drawable.popup_use_powerup_icon_free);
				}
			}
		}, freeRazzleAnimationTranslation.getDuration());
		
		postDelayed(new Runnable() {
			public void run() {
				if(lifelineConfirmListener != null) {
					lifelineConfirmListener.lifelineConfirmUse(qkLifelineViewData);
				}
			}
		}, freeRazzleAnimationTranslation.getDuration() / 2 + freeRazzleAnimationLightning.getDuration());
		
		
		// If the current type matches no tab, index stays 0 and the first tab's banner animates.
		int index = 0;
		
		for(int i=0; i < tabButtons.size(); i++) {
			if(qkLifelineViewData.type == tabButtons.get(i).viewData.type) {
				index = i;
				break;
			}
		}
		
		tabButtonBanners.get(index).startAnimation(freeRazzleAnimationTranslation);
	}
	
	/**
	 * Returns without changes when the game gives no free list. Otherwise it needs
	 * qkLifelineViewData set by updateLifelineGUI. Entry 0 of the list counts general free uses,
	 * and the other entries count free uses per lifeline type. A lifeline is free when its own
	 * count or entry 0 is above zero. If the current lifeline is free, the cost text changes and a
	 * sound chosen by type plays. Then every tab gets its active and free flags.
	 */
	public void updateFreeLifelineGUI(Game qkGame){
		ArrayList<Integer> freeLifelines = qkGame.getMyFreeLifelines();		

		if(freeLifelines == null){
			return;
		}
		
		boolean isFree = false;
		
		// Free if this lifeline has free uses left or there are general free lifelines (index 0)
		if(freeLifelines.get(qkLifelineViewData.type) > 0 || freeLifelines.get(0) > 0) {
			isFree = true;
		} 

		// Replaces the coin figure written by updateLifelineGUI; a non-free lifeline keeps that
		// figure.
		if(isFree)	costTextView.setText(R.string.general_free);
		
		if(isFree){
			int sound;
			switch(qkLifelineViewData.type) {
				case QkLifeline.LIFELINE_STATS:
					sound = 23;
					break;
				case QkLifeline.LIFELINE_GUARD:
					sound = 24;
					break;
				default:
					sound = 22;
			}
			SoundHandler.getInstance(getContext()).playSound(getContext(), sound);
		}
		
		// Button and overlay at index i always get the same free and active flags, so the enlarged
		// overlay matches the tab under it.
		for(int i = 0; i < tabButtons.size(); i++){
			final LifelineTabButton tabButton = tabButtons.get(i);
			final LifelineTabButtonActive tabButtonActive = tabButtonsActive.get(i);
		
			final int lifelineType = tabButton.viewData.type;
			boolean tabActive = false;
			
			if(lifelineType == qkLifelineViewData.type){
				tabActive = true;
			}
			
			boolean tabFree = false;
			if(freeLifelines.get(tabButton.viewData.type) > 0 || freeLifelines.get(0) > 0) {
				tabFree = true;
			} 
			
			tabButton.setFree(tabFree);
			tabButtonActive.setFree(tabFree);
			
			tabButton.setActive(tabActive);
			tabButtonActive.setActive(tabActive);

			// Same test as tabFree: free tabs show their banner, raised if the tab is active, and
			// all others hide it.
			if(freeLifelines.get(lifelineType) > 0 || freeLifelines.get(0) > 0){
				tabButtonBanners.get(i).show(tabActive);
			} else {
				tabButtonBanners.get(i).hide();
			}
		}
	}
	
	/**
	 * Only drops the current lifeline; a go click or pending use callback that fires afterwards
	 * passes null.
	 */
	public void clearView(){
		qkLifelineViewData = null;
	}
	// ------ Internal classes
	
	private class LifelineTabButton extends RelativeLayout{
		/**
		 * Custom drawable states that onCreateDrawableState merges in when isActive or isFree is
		 * set.
		 */
		private final int[] STATE_ACTIVE = { R.attr.state_active };
		private final int[] STATE_FREE   = { R.attr.state_free };
		
		private int normalImage;
		private int pressedImage;
		private int pressedImageFree;
	
		private ImageView image;

		/**
		 * The lifeline this tab stands for; the click listener and updateFreeLifelineGUI read it.
		 */
		private QkLifelineViewData viewData;
		
		private boolean isActive;
		private boolean isFree;
		
		/**
		 * Picks normal, active and free-active drawables by type, using the same mapping as the
		 * popup icon: 5050, STATS, then all other types.
		 */
		public LifelineTabButton(Context context, QkLifelineViewData viewData) {
			super(context);
			
			this.viewData = viewData;
			
			switch(viewData.type) {
				case QkLifeline.LIFELINE_5050:
					normalImage      = R.drawable.popup_tabs_icon_1;
					pressedImage     = R.drawable.popup_tabs_icon_1_active;
					pressedImageFree = R.drawable.popup_tabs_icon_1_free;
					break;
				case QkLifeline.LIFELINE_STATS:
					normalImage      = R.drawable.popup_tabs_icon_2;
					pressedImage     = R.drawable.popup_tabs_icon_2_active;
					pressedImageFree = R.drawable.popup_tabs_icon_2_free;
					break;
				default:
					normalImage      = R.drawable.popup_tabs_icon_3;
					pressedImage     = R.drawable.popup_tabs_icon_3_active;
					pressedImageFree = R.drawable.popup_tabs_icon_3_free;
			}
			setImageView();
		}

		public void setImageView(){
			image = new ImageView(getContext());
			
			// StateListDrawable uses the first entry whose states all match, so the more specific
			// pressed+free and active+free entries must come before plain pressed and active, and
			// the empty set is the last fallback. An active, free, unpressed tab matches the third
			// entry and shows pressedImageFree.
			StateListDrawable childImageState = new StateListDrawable();
			childImageState.addState(new int[]{ android.R.attr.state_pressed, R.attr.state_free}, getResources().getDrawable(pressedImageFree));
			childImageState.addState(new int[]{ android.R.attr.state_pressed}, getResources().getDrawable(pressedImage));
			childImageState.addState(new int[]{ R.attr.state_active, R.attr.state_free}, getResources().getDrawable(pressedImageFree));
			childImageState.addState(STATE_ACTIVE, getResources().getDrawable(pressedImage));
			childImageState.addState(new int[]{}, getResources().getDrawable(normalImage));
			image.setImageDrawable(childImageState);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Lets the child image pick up the tab's pressed, active and free states.
			image.setDuplicateParentStateEnabled(true);
			
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			this.addView(image, lp);
		}

		/**
		 * The first and last tabs get the side background and the others the middle one. The last
		 * tab uses FeoGraphicsHelper.flipDrawable of its image, while the first uses the image
		 * unchanged. With a single tab, index 0 is also images-1, so it gets the side image
		 * through flipDrawable.
		 */
		public void setTabImage(int index, int images){
			int imageId;
			
			if(index == 0){
				
				imageId = R.drawable.popup_tabs_bg_side;
			
			} else if(index == images-1) {
				
				imageId = R.drawable.popup_tabs_bg_side;
			
			} else {
				
				imageId = R.drawable.popup_tabs_bg_mid;
			}
			
			
			Drawable drawable;
			
			if(index == images-1){
				drawable = FeoGraphicsHelper.flipDrawable(getContext(), imageId);
			} else {
				drawable = getResources().getDrawable(imageId);
			}
			
			setBackgroundDrawable(drawable);
			
			
		}

		public void setActive(boolean b) {
			isActive = b;
			refreshDrawableState();
		}
		
		public void setFree(boolean b){
			isFree = b;
			refreshDrawableState();
		}
		
		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
			   // Two extra slots are reserved so both custom states fit when mergeDrawableStates
			   // adds them.
			   final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
			   if (isActive) {
			       mergeDrawableStates(drawableState, STATE_ACTIVE);
			   }
			   if (isFree) {
			       mergeDrawableStates(drawableState, STATE_FREE);
			   }
			   return drawableState;
		}
	}
	
	/**
	 * The enlarged version of a tab. It is drawn over the row only while its lifeline is active,
	 * uses its own backgrounds and keeps the pressed, active and free state handling of
	 * LifelineTabButton.
	 */
	private class LifelineTabButtonActive extends LifelineTabButton {
		private int index; 
		private int size; 
		
		public LifelineTabButtonActive(Context context, QkLifelineViewData viewData) {
			super(context, viewData);
		}

		/**
		 * Keeps index and size for setActive's positioning, so this must run before setActive, as
		 * setTabs ensures.
		 */
		public void setTabImage(int index, int images){
			this.index = index;
			this.size = images;
			
			int imageId;
			
			if(index == 0){
				
				imageId = R.drawable.popup_tabs_side;
			
			} else if(index == images-1) {
				
				imageId = R.drawable.popup_tabs_side;
			
			} else {
				
				imageId = R.drawable.popup_tabs_mid;
			}
			
			
			
			Drawable drawable;
			
			if(index == images-1){
				drawable = FeoGraphicsHelper.flipDrawable(getContext(), imageId);
			} else {
				drawable = getResources().getDrawable(imageId);
			}
			
			setBackgroundDrawable(drawable);
		}

		/**
		 * An inactive overlay is hidden. An active one is 1.2 times the tab size, shifted left so
		 * it covers its tab. With tabButtonWidth 200 the zoomed width is 240 and the difference is
		 * 40. Index 1 of 3 starts at 200 - 20 = 180 and stays centered. The last tab (index 2)
		 * starts at 400 - 40 = 360, so its right edge ends at 600 with the row. Index 0 keeps
		 * margin 0 and grows only to the right.
		 */
		public void setActive(boolean b) {
			super.setActive(b);
			
			if(!b){
				setVisibility(View.GONE);
			} else {
				int tabButtonLeft      = index * tabButtonWidth;
				int tabButtonWidthZoom = (int) (tabButtonWidth * TAB_SCALE_FACTOR);
				
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlp.width  = tabButtonWidthZoom;
				rlp.height = (int)(tabButtonHeight * TAB_SCALE_FACTOR);
				
				if(size > 1 && index > 0) {
					int leftMargin       = tabButtonLeft;
					int marginDifference = tabButtonWidthZoom - tabButtonWidth;
					
					// Compensate for thickening on last item only on the left side
					if(index == size-1){
						leftMargin = leftMargin - marginDifference;
					} else { // for items in the middle
						leftMargin = leftMargin - (int) (marginDifference/2f);
					}
					rlp.setMargins(leftMargin, 0, 0, 0);
				}
				
				setLayoutParams(rlp);
				setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * A tab banner for showing "free". It is shown or pushed down by its bottom margin.
	 */
	private class LifelineTabBanner extends RelativeLayout {

		/**
		 * Banner image and text share the same layout params, so the text sits exactly over the
		 * label image.
		 */
		private TextView freeText;
		private ImageView banner;

		/**
		 * Reads bannerWidth and bannerHeight, so a banner must only be created after setTabs has
		 * computed them.
		 */
		public LifelineTabBanner(Context context) {
			super(context);
			 
			
			banner = new ImageView(context);
			banner.setImageDrawable(FeoGraphicsHelper.getMaskDrawable(context, R.drawable.popup_tabs_label_alpha, R.drawable.popup_tabs_label, Color.parseColor("#1682d5")));
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.width  = bannerWidth;
			lp.height = bannerHeight;
			
			lp.addRule(CENTER_HORIZONTAL, TRUE);
			lp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		
			addView(banner, lp);
			
			freeText = new TextView(getContext());
			freeText.setText(R.string.general_free);
			freeText.setGravity(Gravity.CENTER);
			freeText.setTextColor(Color.parseColor("#ffffff"));
			
	
			addView(freeText, lp);
		}
		
		/**
		 * An active tab gets bottom margin 0. An inactive one gets 0.2 times tabHeight plus 70% of
		 * the banner height, e.g. tabHeight 100 and bannerHeight 30 give 20 + 21 = 41 px. The
		 * hard-coded 1.2f equals TAB_SCALE_FACTOR.
		 */
		private void show(boolean isActive){
			
			int bottomMargin = 0;
			
			if(!isActive){
				bottomMargin = (int) (tabHeight*1.2f - tabHeight + bannerHeight*0.7f);
			}
			
			
			// The cast holds because every banner is added to the LinearLayout lifelineTabBanners
			// with LinearLayout params.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
			lp.setMargins(0, 0, 0, bottomMargin);
			setLayoutParams(lp);
		}
		
		private void hide(){
			// Hiding uses a bottom margin of one full tab height; tabButtonHeight equals
			// tabHeight.
			int bottomMargin = tabButtonHeight;

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
			lp.setMargins(0, 0, 0, bottomMargin);
			setLayoutParams(lp);
		}
	}
	
	/**
	 * Creates the two image views the lightning ImageSwitcher swaps between, each filling the
	 * switcher and keeping the icon's proportions.
	 */
	private final ViewSwitcher.ViewFactory lightningFactory = new ViewSwitcher.ViewFactory() {
		public View makeView() {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			
			return imageView;
		}
	};
	
	
	/**
	 * Builds the same kind of fill-parent, fit-center image view as lightningFactory.
	 */
	private final ViewSwitcher.ViewFactory powerupDescriptionFactory = new ViewSwitcher.ViewFactory() {
		public View makeView() {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			
			return imageView;
		}
	};

}
