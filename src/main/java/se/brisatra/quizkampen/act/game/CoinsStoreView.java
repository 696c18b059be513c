/*
 * Popup store listing coin bundles to buy, built on the lifeline popup base and hidden at first.
 * The constructor sets the title and close button, then builds an empty scrolling list and works
 * out row and button sizes from the popup title height. updateCoinsBundleGUI later fills the list
 * with one CoinsViewHolder row per bundle that has both store details and a settings entry. Buy
 * and close clicks are both forwarded to the CoinsStoreListener. The rows read the sizes computed
 * in initCoinsBundleGUI, so rows must be created after the constructor has finished.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.nineoldandroids.view.ViewHelper;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.SkuDetails;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class CoinsStoreView extends LifelinePopupAndCoinsView{
	private LinearLayout coinsList;
	private int rowHeight;
	private int rowWidth;
	private int buyWidth;
	private int buyHeight;
	private int bottomPadding;
	final private CoinsStoreListener coinsStoreListener;

	public interface CoinsStoreListener {
		void coinsStorePackageClicked(QkCoinsData qkCoinsData);

		void coinsStoreCloseClicked();
	}

	/**
	 * initGUI runs first and then initCoinsBundleGUI. Both rely on lifelinePopupView having been
	 * set up by the superclass.
	 */
	public CoinsStoreView(Context context, int cardWidth, int screenHeight, CoinsStoreListener coinsStoreListener) {
		super(context, cardWidth);
		this.coinsStoreListener = coinsStoreListener;
		initGUI();
		initCoinsBundleGUI(screenHeight);
	}

	public void initGUI() {
		// The popup starts GONE, and some other code decides when to show it.
		setVisibility(GONE);

		lifelinePopupView.setPopupTitle(getResources().getString(R.string.lifeline_store_title));

		lifelinePopupView.popupCloseButton.setOnClickListener(new OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 coinsStoreListener.coinsStoreCloseClicked();
			 }
		});
	}

	public void initCoinsBundleGUI(int screenHeight) {
		ScrollView coinsGui = new ScrollView(getContext());

		// For example, a title height of 100 gives rowHeight 135, buyHeight 100 and bottomPadding
		// 33. The buy width follows the popup_buy_button image's aspect ratio.
		rowHeight = (int)(lifelinePopupView.popupTitleHeight * 1.35f);
		rowWidth = lifelinePopupView.popupWidth;
		buyHeight = lifelinePopupView.popupTitleHeight;
		buyWidth = (int)(buyHeight * FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_buy_button));
		bottomPadding = (int)(rowHeight * 0.25f);
		int maxListHeight = (int)(screenHeight * 0.7f);
		int rowListHeight = rowHeight * 5 + bottomPadding;

		// Setup size
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.width = lifelinePopupView.popupWidth;
		lp.height = Math.min(maxListHeight, rowListHeight);

		// Set drawable
		GradientDrawable gd = (GradientDrawable)lifelinePopupView.popupBackground.mutate() ; // mutate so only this gets the rounded corners
		// The radii go in pairs in the order top-left, top-right, bottom-right, bottom-left. Only
		// the bottom corners are rounded, by 10 px.
		gd.setCornerRadii(new float[]{0,0, 0,0, 10,10, 10,10 });
		coinsGui.setBackgroundDrawable(gd);

		coinsList = new LinearLayout(getContext());
		coinsList.setOrientation(LinearLayout.VERTICAL);

		FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		coinsGui.addView(coinsList, clp);

		lifelinePopupView.addDescriptionView(coinsGui);
	}

	/**
	 * One listener is shared by every row. It climbs two parents up from the buy view to reach its
	 * CoinsViewHolder, so buy must sit exactly two levels below the row in lifeline_store_item.
	 */
	final View.OnClickListener onBuyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CoinsViewHolder coinsView = (CoinsViewHolder)(CoinsViewHolder)view.getParent().getParent();
			coinsStoreListener.coinsStorePackageClicked(coinsView.qkCoinsData);
		}
	};

	public class CoinsViewHolder extends RelativeLayout {
		private ImageView image;
		private RelativeLayout buy;
		private FeoAutoFitTextView2 coins;
		private FeoAutoFitTextView2 cost;
		private RelativeLayout banner;
		private FeoAutoFitTextView2 bannerText;
		private QkCoinsData qkCoinsData;

		public CoinsViewHolder(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.lifeline_store_item, this, true);

			image = (ImageView)findViewById(R.id.imageCoins);
			coins = (FeoAutoFitTextView2)findViewById(R.id.coins);
			cost = (FeoAutoFitTextView2)findViewById(R.id.cost);
			buy = (RelativeLayout)findViewById(R.id.buy);

			banner = (RelativeLayout)findViewById(R.id.banner);
			bannerText = (FeoAutoFitTextView2)findViewById(R.id.bannerText);

			// Text sizes are capped relative to the buy height. For example, a buyHeight of 100
			// gives a maximum size of 36.
			int maxSize = (int)(buyHeight * 0.36363636364f);
			coins.setMaxSize(maxSize);
			cost.setMaxSize(maxSize);
			coins.setMaxLines(1);
			cost.setMaxLines(1);
			bannerText.setMaxLines(2);

			FeoGraphicsHelper.addStoreCoinTextStyle(coins);
			FeoGraphicsHelper.addStoreCoinTextStyle(cost);
			FeoGraphicsHelper.addMiguelStyle1(bannerText);

			bannerText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
			coins.setTypeface(FeoGraphicsHelper.getBoldFont(context));

			// buy button
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buy.getLayoutParams();
			lp.height = buyHeight;
			lp.width = buyWidth;
			buy.setLayoutParams(lp);

			// left margin of the coins image and the banner
			float bannerLeftMargin = rowWidth * 0.32f;

			// Image coins
			RelativeLayout.LayoutParams ilp = (RelativeLayout.LayoutParams) image.getLayoutParams();
			ilp.height = rowHeight;
			ilp.width = (int)(ilp.height * FeoGraphicsHelper.getAspectRatio(context, R.drawable.coins_1));
			ilp.setMargins((int)bannerLeftMargin, 0, 0, 0);
			image.setLayoutParams(ilp);

			// banner rect
			RelativeLayout.LayoutParams blp = (RelativeLayout.LayoutParams) banner.getLayoutParams();
			blp.height = buyHeight;
			blp.width = (int)(blp.height * FeoGraphicsHelper.getAspectRatio(context, R.drawable.ribbon));
			blp.setMargins((int)(bannerLeftMargin + ilp.width / 2.0f), 0, 0, 0);
			banner.setLayoutParams(blp);

			// coins text
			RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) coins.getLayoutParams();
			clp.height = buyHeight;
			// The coins and cost widths are fixed fractions of the buy button width, with 10% of
			// each width used as padding on either side.
			clp.width = (int)(buyWidth * 0.23041475f);
			coins.setLayoutParams(clp);
			coins.setGravity(Gravity.CENTER);
			int coinsPadding = (int)(clp.width * 0.1f);
			coins.setPadding(coinsPadding, 0, coinsPadding, 0);

			RelativeLayout.LayoutParams colp = (RelativeLayout.LayoutParams) cost.getLayoutParams();
			colp.height = buyHeight;
			colp.width = (int)(buyWidth * 0.44930875f);
			cost.setLayoutParams(colp);
			cost.setGravity(Gravity.CENTER);
			int costPadding = (int)(colp.width * 0.1f);
			cost.setPadding(costPadding, 0, costPadding, 0);

			// banner
			ViewHelper.setRotation(bannerText, -58);
			int bannerHeightPadding = (int)(blp.height * 0.23913043478f);
			int bannerSidePadding = (int)(blp.width * 0.22f);
			bannerText.setPadding(bannerSidePadding, bannerHeightPadding, bannerSidePadding, bannerHeightPadding);
		}

		/**
		 * The data is kept on the row so the shared buy listener can read it. Any SKU that is not
		 * among the five known ones falls back to the coins_5 image.
		 */
		private void render(QkCoinsData qkCoinsData) {
			this.qkCoinsData = qkCoinsData;

			coins.setText(qkCoinsData.coinsStr);
			cost.setText(qkCoinsData.cost);

			int coinsImage;
			if(qkCoinsData.sku.equals("coins_bundle_1")) {
				coinsImage = R.drawable.coins_1;
			} else if(qkCoinsData.sku.equals("coins_bundle_2")) {
				coinsImage = R.drawable.coins_2;
			} else if(qkCoinsData.sku.equals("coins_bundle_3")) {
				coinsImage = R.drawable.coins_3;
			} else if(qkCoinsData.sku.equals("coins_bundle_4")) {
				coinsImage = R.drawable.coins_4;
			} else if(qkCoinsData.sku.equals("coins_bundle_5")) {
				coinsImage = R.drawable.coins_5;
			} else {
				coinsImage = R.drawable.coins_5;
			}

			// The ribbon is shown only for a non-empty bannerText. bannerColor must be a string
			// that Color.parseColor accepts, otherwise that call throws IllegalArgumentException.
			if(qkCoinsData.bannerText != null && !qkCoinsData.bannerText.isEmpty()) {
				banner.setVisibility(VISIBLE);
				bannerText.setText(qkCoinsData.bannerText);

				banner.setBackgroundDrawable(FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.ribbon_alpha, R.drawable.ribbon, Color.parseColor(qkCoinsData.bannerColor)));
			} else {
				banner.setVisibility(GONE);
			}

			image.setImageResource(coinsImage);

			buy.setClickable(true);
			buy.setOnClickListener(onBuyClickListener);
		}
	}

	/**
	 * Goes through the SKUs in COINS_BUNDLE_SKUS order. A bundle is skipped when there is no
	 * inventory, no details for that SKU, or no settings entry for it. Each call appends rows
	 * without removing earlier ones, and all the rows share one LayoutParams object.
	 */
	public void updateCoinsBundleGUI(QkIapHelper qkIapHelper, QkSettingsHelper qkSettingsHelper) {
		CoinsViewHolder coinsViewHolder = null;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.width = rowWidth;
		lp.height = rowHeight;

		for(String coinSku : QkIapHelper.COINS_BUNDLE_SKUS) {
			QkCoinsData qkCoinsData;
			SkuDetails skuDetails;

			if(qkIapHelper.iabInventory != null && qkIapHelper.iabInventory.hasDetails(coinSku)) {
				skuDetails = qkIapHelper.iabInventory.getSkuDetails(coinSku);

				qkCoinsData = qkSettingsHelper.getCoinBundleDetails(coinSku);
				if(qkCoinsData == null)
					continue;

				// The store details are merged into the settings data before the row is rendered.
				qkCoinsData.setData(skuDetails);

				coinsViewHolder = new CoinsViewHolder(getContext());
				coinsViewHolder.render(qkCoinsData);

				coinsList.addView(coinsViewHolder, lp);
			}

		}

		// After the loop, coinsViewHolder holds the last row added. That row alone is made taller
		// by bottomPadding and padded at its bottom, for example 135 + 33 = 168. If no bundle
		// qualified, nothing changes.
		if(coinsViewHolder != null) {
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.width = rowWidth;
			llp.height = rowHeight + bottomPadding;
			coinsViewHolder.setPadding(0, 0, 0, bottomPadding);

			coinsViewHolder.setLayoutParams(llp);
		}
	}
}
