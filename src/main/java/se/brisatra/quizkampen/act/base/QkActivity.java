package se.brisatra.quizkampen.act.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.google.android.vending.licensing.LicenseFlaker;

import se.brisatra.quizkampen.act.login.SelectLanguageActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkLanguageBundle;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Base of every screen: screen size, the toolbar (the support action bar's), billing and licence hooks,
 * and the language picker.
 */
public abstract class QkActivity extends AppCompatActivity {
	/** Log tag: the screen's class name. */
	protected final String TAG = getClass().getSimpleName();

	/** Screen size in pixels, set in onCreate before a subclass calls setContentView. */
	public int screenWidth;
	public int screenHeight;

	protected QkIapHelper qkIapHelper;

	private ViewGroup mCustomToolbarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Measured before super.onCreate, so screenWidth and screenHeight are already set for
		// anything a subclass builds in its own onCreate.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		super.onCreate(savedInstanceState);

		// Every screen starts with the action bar hidden; a subclass overrides hideActionbar to
		// keep it.
		hideActionbar();
	}

	/** Screens without a toolbar hide it; QkBackgroundActivity keeps it. */
	protected void hideActionbar() {
		doHideActionbar();
	}

	public void doHideActionbar() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.hide();
		}
	}

	public void doShowActionbar() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.show();
		}
	}

	/** The Toolbar that holds the support action bar. */
	public ViewGroup getToolbar() {
		// Null when the current layout holds no view with this id.
		return (ViewGroup) findViewById(R.id.action_bar);
	}

	public ViewGroup getCustomToolbarView() {
		return mCustomToolbarView;
	}

	/**
	 * The view is kept even when there is no support action bar, so getCustomToolbarView returns
	 * it either way.
	 */
	public void setCustomToolbarView(ViewGroup view) {
		mCustomToolbarView = view;
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setCustomView(view);
		}
	}

	/** Tapping the view hides the soft keyboard. */
	public void hideKeyboardOnClick(View view) {
		// Replaces any click listener the view already had.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}

	public void restartActivity() {
		recreate();
	}

	/** Adds the ad banner along the bottom of the screen. */
	public void insertBanner(View banner) {
		// Full width, 50 dp high and pinned to the bottom of the content frame, so it lies over
		// the layout instead of resizing it.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				DpHelper.asIntPixels(50, this), Gravity.BOTTOM);
		((ViewGroup) findViewById(android.R.id.content)).addView(banner, lp);
	}

	/** The app's public key for billing and licensing: the premium one in a premium app, else the lite one. */
	public String getPubKey() {
		QkLanguageBundle bundle = QkLanguageHelper.getLanguageBundle(this);
		// Both keys come from the current language bundle, so the key follows the language in use.
		return QkSettingsHelper.isPremiumApp(this) ? bundle.getPPubKey() : bundle.getLPubKey();
	}

	public QkIapHelper getQkIapHelper() {
		return qkIapHelper;
	}

	public void clearLicenseCache() {
		LicenseFlaker.clearCache(this);
	}

	/**
	 * Soft check: the licence response is only piggy-backed to the server (QkAbstractApiClient),
	 * which decides; a refusal stores nothing to send.
	 */
	public void doLicenseCheck() {
		LicenseFlaker.check(this, new Runnable() {
			@Override
			public void run() {
				Log.w(TAG, "Licence check refused");
			}
		});
	}

	/**
	 * Opens the language picker when the app has several languages and none has been chosen yet.
	 *
	 * @param requestCode the picker answers RESULT_OK with it once a language is stored
	 * @param buttonText label of the picker's confirm button (the action that follows)
	 * @param isNewAccount the action creates an account, whose questions come in the chosen language
	 * @return true if the picker was started, false if the caller can go on
	 */
	public boolean startSelectLanguageActivity(int requestCode, String buttonText, boolean isNewAccount) {
		// A single-language app, or one with a language already stored, never shows the picker and
		// the caller goes on directly.
		if (!QkLanguageHelper.isUsingMultiLanguage(this) || QkSettingsHelper.getSelectedLanguageNullIfNone(this) != null) {
			return false;
		}
		Intent intent = new Intent(this, SelectLanguageActivity.class);
		intent.putExtra(SelectLanguageActivity.KEY_BUTTON_TEXT, buttonText);
		intent.putExtra(SelectLanguageActivity.KEY_NEW_ACCOUNT, isNewAccount);
		// The caller picks up in onActivityResult when the picker answers RESULT_OK with this
		// requestCode.
		startActivityForResult(intent, requestCode);
		return true;
	}
}
