/*
 * Shows a list of apps that can share a game screenshot together with a draft text. onCreate reads
 * the mode, screenshot path and opponent name from the launching intent and builds the text. It
 * then starts a background task that asks FeoShareHelper for labeled share intents, with a
 * progress dialog shown while it runs. When the task ends, the list behind the adapter is refilled
 * with each target's icon and label. Tapping an entry logs an event and starts that intent.
 * Permission results go to WidespacePermissionCallback as well as to the superclass.
 */
package se.brisatra.quizkampen.act.game;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.ListView;

import com.mopub.mobileads.WidespacePermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ShareListAdapter;
import se.brisatra.quizkampen.adapters.ShareListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoShareHelper;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;

public class BragActivity extends QkBackgroundActivity {

    /**
     * Lint uses this to limit annotated ints to the two mode constants; getHeaderRes and getText
     * throw on any other value.
     */
    @IntDef({BRAG_MODE_CLASSIC, BRAG_MODE_SHARE_COMPLETED_GAME})
    public @interface BragMode {}
    public static final int BRAG_MODE_CLASSIC = 0;
    public static final int BRAG_MODE_SHARE_COMPLETED_GAME = 1;

    /**
     * Intent extra key for the mode, built from the class's canonical name.
     */
    public static String KEY_BRAG_MODE = BragActivity.class.getCanonicalName() + ".KEY_BRAG_MODE";
    /**
     * Intent extra key for the screenshot file path, which is handed to the share helper.
     */
    public static final String KEY_SCREENSHOT = "KEY_SCREENSHOT";

    /**
     * The adapter is given this list, and onPostExecute clears and refills it in place before
     * notifying, so it must stay the same instance.
     */
    private ArrayList<ShareListData> shareList;
    private ShareListAdapter shareListAdapter;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WidespacePermissionCallback.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qk_list);

        final ListView listView = (ListView) findViewById(R.id.basicList);

        // getDimension returns float pixels; the cast truncates, and the same value is used as top
        // padding for both the header and footer spacers.
        final int padding = (int) this.getResources().getDimension(R.dimen.qk_top_margin);

        final QkPaddingView freeSpaceHeader = new QkPaddingView(this, 0, padding, 0, 0);
        listView.addHeaderView(freeSpaceHeader);

        final QkPaddingView freeSpaceFooter = new QkPaddingView(this, 0, padding, 0, 0);
        listView.addFooterView(freeSpaceFooter);

        shareList = new ArrayList<>();

        shareListAdapter = new ShareListAdapter(this, shareList);

        // A missing extra falls back to classic mode.
        @BragMode int bragMode = getIntent().getIntExtra(KEY_BRAG_MODE, BRAG_MODE_CLASSIC);

        shareListAdapter.setQkHeaderView(new QkHeaderView(this, getHeaderRes(bragMode), 0));
        shareListAdapter.setOnShareListClickListener(onShareListClickListener);
        listView.setAdapter(shareListAdapter);

        final String shareImagePath = getIntent().getExtras().getString(KEY_SCREENSHOT);
        final String url = getString(R.string.url_website) + "/app";
        final String opponentName = getIntent().getExtras().getString("opponent");
        // In classic mode the opponent name and the site URL (url_website plus "/app") fill the
        // two placeholders of brag_wall_text, in that order.
        final CharSequence draftText = getText(bragMode, opponentName, url);

        // The path and text travel as CharSequence varargs and are read back by index in
        // doInBackground.
        new PerformBackgroundTask().execute(shareImagePath, draftText);
    }

    /**
     * Picks the header title for the mode: brag_btn for classic, the Facebook share button text
     * for a completed game. Any other value throws.
     */
    @StringRes
    private int getHeaderRes(@BragMode int bragMode) {
        int headerRes;

        switch (bragMode) {
            case BRAG_MODE_CLASSIC :
                headerRes = R.string.brag_btn;
                break;
            case BRAG_MODE_SHARE_COMPLETED_GAME :
                headerRes = R.string.com_facebook_share_button_text;
                break;
            default:
                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized brag mode : %d", bragMode));
        }

        return headerRes;
    }

    /**
     * Classic mode formats brag_wall_text with params[0] and params[1], so it needs at least two
     * values; the null check only catches an explicit null array. Completed-game mode ignores
     * params and returns the share button text.
     */
    @NonNull
    private CharSequence getText(@BragMode int bragMode, @Nullable String... params) {
        CharSequence text;

        switch (bragMode) {
            case BRAG_MODE_CLASSIC : {
                if (params != null) {
                    text = getString(R.string.brag_wall_text, params[0], params[1]);
                } else {
                    throw new IllegalArgumentException("Classic brag requires opponentName and url");
                }
                break;
            }
            case BRAG_MODE_SHARE_COMPLETED_GAME : {
                text = getText(R.string.com_facebook_share_button_text);
                break;
            }
            default:
                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized brag mode : %d", bragMode));
        }

        return text;
    }

    /**
     * Looks up share targets off the main thread and shows a loading dialog until the result is on
     * screen.
     */
    private class PerformBackgroundTask extends AsyncTask<CharSequence, Void, List<LabeledIntent>> {

        /**
         * Created when the task is constructed, using the activity as its context.
         */
        private ProgressDialog Dialog = new ProgressDialog(BragActivity.this);

        @Override
        protected void onPreExecute() {
            final String loadingMessage = BragActivity.this.getString(R.string.general_loading);
            Dialog.setMessage(loadingMessage);
            Dialog.show();
        }

        @Override
        protected void onPostExecute(List<LabeledIntent> result) {
            // A failure while dismissing is swallowed so it cannot stop the list update below.
            try {
                if (Dialog.isShowing()) {
                    Dialog.dismiss();
                }
            } catch (Exception e) {
                // We don't really care about this exception.
            }

            // The list is cleared first, so a null result leaves it empty.
            shareList.clear();
            if (result != null) {
                for (LabeledIntent intent : result) {
                    // If the source package is not found, the icon stays null and the entry is
                    // still added.
                    Drawable d = null;
                    try {
                        final ApplicationInfo app = getPackageManager().getApplicationInfo(intent.getSourcePackage(), 0);
                        d = getPackageManager().getApplicationIcon(app);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    String label = intent.getNonLocalizedLabel().toString();
                    shareList.add(new ShareListData(d, label, intent, null));
                }
            }

            // The adapter holds the same list instance, so this is all it needs to redraw.
            shareListAdapter.notifyDataSetChanged();
        }

        @Override
        protected List<LabeledIntent> doInBackground(final CharSequence... params) {
            final CharSequence shareImagePath = params[0];
            final CharSequence draftText = params[1];

            // Runs on a worker thread; the result is delivered to onPostExecute on the main
            // thread.
            return FeoShareHelper.getImageIntents(BragActivity.this, shareImagePath, draftText);
        }
    }

    final ShareListAdapter.OnShareListClickListener onShareListClickListener = new ShareListAdapter.OnShareListClickListener() {
        @Override
        public void onShareListClick(ShareListData shareListData) {
            LabeledIntent labeledIntent = shareListData.getIntent();
            // The event name embeds the tapped entry's text between "brag_" and "_clicked".
            FlurryDelegateProvider.getDelegate().logEvent("brag_" + shareListData.getText() + "_clicked");
            // Copies the labeled intent into a plain Intent before launching it.
            startActivity(new Intent(labeledIntent));
        }
    };
}
