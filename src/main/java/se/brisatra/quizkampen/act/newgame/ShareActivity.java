/*
 * Builds a list of apps for inviting friends, with share texts filled with the current user's name
 * and the website's app link. onCreate prepares the texts and starts PerformBackgroundTask, which
 * fetches labeled share intents from FeoShareHelper off the main thread while a progress dialog
 * shows. onPostExecute keeps one entry per source package, resolves each app's icon and localized
 * label and fills shareList, which backs the adapter. The Facebook app's entry carries a runnable
 * that opens a game request dialog instead of an intent. Any activity result is forwarded to the
 * callback manager that this runnable creates.
 */
package se.brisatra.quizkampen.act.newgame;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ShareListAdapter;
import se.brisatra.quizkampen.adapters.ShareListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoShareHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;
import se.brisatra.quizkampen.models.User;

public class ShareActivity extends QkBackgroundActivity {

	/**
	 * Package-name fragments handed to FeoShareHelper only when the intent's inactive_player extra
	 * is true.
	 */
	private static final String[] sExcludedPackages = new String[]{"com.facebook.katana", "twitter", "instagram"};

    private QkSettingsHelper mQkSettingsHelper;
    private AbstractFacebookLoggerDelegate mLogger;

    private ArrayList<ShareListData> shareList;
	private ShareListAdapter shareListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qk_list);

		ListView listView = (ListView) findViewById(R.id.basicList);
		listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
		listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

		String shareMailSubject = getString(R.string.share_mail_subject);
		String shareMailText = getString(R.string.share_mail_mess);
		String shareTwitterText = getString(R.string.share_twitter_mess);
		String shareSMSText = getString(R.string.share_sms_mess);
		String shareInstagramText = "";

		// Base website URL with "/app" appended; it is inserted into every text and used alone for
		// Facebook.
		String url = Uri.parse(getString(R.string.url_website) + "/app").toString();

		DatabaseHandler dbHandler = new DatabaseHandler(this);
		long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        final User user = dbHandler.getUser(id);
        mQkSettingsHelper = dbHandler.getSettings();

        mLogger = FacebookLoggerDelegateProvider.newLogger(this);

		// Each template is a format string filled with the user name first and the URL second, so
		// placeholders in the string resources must follow that order.
		shareMailText = String.format(shareMailText, user.getName(), url);
		shareTwitterText = String.format(shareTwitterText, user.getName(), url);
		shareSMSText = String.format(shareSMSText, user.getName(), url);

		String shareFacebookURL = url;

		shareList = new ArrayList<ShareListData>();
		shareListAdapter = new ShareListAdapter(this, shareList);
		shareListAdapter.setQkHeaderView(new QkHeaderView(this, R.string.share_invite_friends, 0));
		shareListAdapter.setOnShareListClickListener(onShareListClickListener);

		listView.setAdapter(shareListAdapter);

		// doInBackground reads these by position (0 subject, 1 mail, 2 twitter, 3 facebook URL, 4
		// SMS, 5 instagram), so the order here must not change.
		new PerformBackgroundTask().execute(shareMailSubject,
				shareMailText, shareTwitterText, shareFacebookURL, shareSMSText, shareInstagramText);
	}

	final ShareListAdapter.OnShareListClickListener onShareListClickListener = new ShareListAdapter.OnShareListClickListener() {
		@Override
		public void onShareListClick(ShareListData shareListData) {
			// A row has either an intent or a runnable; when both are set the intent wins.
			Intent intent = shareListData.getIntent();
			Runnable runnable = shareListData.getRunnable();

            String sharer = shareListData.getText();
            // The event name is built from the row label, e.g. label "Mail" gives
            // "share_Mail_clicked"; labels are localized, so names vary with locale.
            FlurryDelegateProvider.getDelegate().logEvent("share_" + sharer + "_clicked");
            FbEventsHelper.shared(mLogger, mQkSettingsHelper, sharer);

            if (intent != null) {
				// The stored intent is copied before launch so the row keeps its own instance.
				startActivity(new Intent(intent));
			} else if (runnable != null) {
				// Posting to the main looper runs the runnable on the UI thread after this click
				// handler returns.
				new Handler(getMainLooper()).post(runnable);
			}
		}
	};

	private class PerformBackgroundTask extends AsyncTask<String, Void, List<LabeledIntent>> {

		/**
		 * Created with the activity, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog Dialog = new ProgressDialog(ShareActivity.this);

		@Override
		protected void onPreExecute() {
			String loading = getString(R.string.general_loading);
			Dialog.setMessage(loading);
			Dialog.show();
		}

		@Override
		protected void onPostExecute(List<LabeledIntent> intents) {
			// Any exception from dismissing is swallowed so the list still gets filled.
			try {
				if (Dialog.isShowing()) {
					Dialog.dismiss();
				}
			} catch (Exception e) {
			}

			shareList.clear();

			final PackageManager packageManager = getPackageManager();
			Locale currentAppLocale = getResources().getConfiguration().locale;

			// Only the first intent per source package is kept; later intents from the same
			// package are skipped.
			List<String> alreadyIncludedPackageNames = new ArrayList<String>();
			if (intents != null) {
				for (LabeledIntent labeledIntent : intents) {
					if (!alreadyIncludedPackageNames.contains(labeledIntent.getSourcePackage())) {
						alreadyIncludedPackageNames.add(labeledIntent.getSourcePackage());

						try {
							String srcPackage = labeledIntent.getSourcePackage();
							ApplicationInfo app = packageManager.getApplicationInfo(srcPackage, 0);
							Drawable icon = packageManager.getApplicationIcon(app);
							// Any package name containing "facebook.katana" gets the invite
							// runnable and a fixed label instead of its share intent; continue
							// skips the label lookup.
							if (srcPackage.contains("facebook.katana")) {
								shareList.add(new ShareListData(icon, getString(R.string.fb_invite_friends), null, new ChallengeFacebookFriendsRunnable()));
								continue;
							}

							// Load the target app's label in this app's current locale
							Resources resources = packageManager.getResourcesForApplication(labeledIntent.getSourcePackage());
							// Updating the target app's resources with this app's locale makes the
							// label match the language shown here.
							Configuration configuration = new Configuration();
							configuration.locale = currentAppLocale;
							resources.updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
							// labelRes 0 means the app declares no label resource, so the package
							// manager's label is used instead.
							String label = app.labelRes != 0 ? resources.getString(app.labelRes) : String.valueOf(packageManager.getApplicationLabel(app));
							// Entries without an icon are left out of the list.
							if (icon != null) {
								shareList.add(new ShareListData(icon, label, labeledIntent, null));
							}
						} catch (PackageManager.NameNotFoundException e) {
							continue;
						}
					}
				}
			}
			shareListAdapter.notifyDataSetChanged();
		}

		@Override
		protected List<LabeledIntent> doInBackground(String... params) {
			// Only an inactive_player extra set to true passes sExcludedPackages; otherwise no
			// packages are excluded.
			return getIntent().hasExtra("inactive_player")
					&& getIntent().getBooleanExtra("inactive_player", false) ? FeoShareHelper
					.getLabeledIntents(ShareActivity.this, params[0], params[1], params[2], params[3], params[4], params[5], sExcludedPackages)
					: FeoShareHelper.getLabeledIntents(ShareActivity.this, params[0], params[1], params[2], params[3], params[4], params[5]);
		}
	}

	/**
	 * Null until the invite runnable first runs; each run replaces it with a new manager.
	 */
	private CallbackManager mFbFriendChallengeCallbackManager;

	private class ChallengeFacebookFriendsRunnable implements Runnable {

		@Override
		public void run() {
			// The runnable is posted on the main looper, so the dialog is created on the UI
			// thread.
			final FacebookDialog<GameRequestContent, GameRequestDialog.Result> gameRequestDialog = new GameRequestDialog(ShareActivity.this);
			final GameRequestContent gameRequestContent = new GameRequestContent.Builder()
					.setTitle(getString(R.string.fb_invite_friends))
					.setMessage(getString(R.string.share_fb_invite_message))
					.build();

			// All three callbacks do nothing; registering mainly creates the manager that
			// onActivityResult forwards into.
			gameRequestDialog.registerCallback(
					mFbFriendChallengeCallbackManager = CallbackManager.Factory.create(),
					new FacebookCallback<GameRequestDialog.Result>() {
						@Override
						public void onSuccess(GameRequestDialog.Result result) {
						}

						@Override
						public void onCancel() {
						}

						@Override
						public void onError(FacebookException error) {
						}
					});

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When the dialog cannot show this content, the tap has no visible effect.
					if (gameRequestDialog.canShow(gameRequestContent)) {
						gameRequestDialog.show(gameRequestContent);
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results arriving before any invite was started are not forwarded.
		if (mFbFriendChallengeCallbackManager != null) {
			mFbFriendChallengeCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
