package se.brisatra.quizkampen.act.base;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shows the web page of the extra {@link #KEY_URL}, with a spinner until the page has loaded.
 */
public class QkWebActivity extends QkBackgroundActivity {
	public static final String KEY_URL = "KEY_URL";

	protected WebView wb;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout root = new FrameLayout(this);
		wb = new WebView(this);
		root.addView(wb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mProgress = new ProgressBar(this);
		mProgress.setIndeterminate(true);
		root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		initWebViews();
		// initWebViews must run before the load, so the first page already has JavaScript on and
		// goes through the client.
		wb.loadUrl(getIntent().getStringExtra(KEY_URL));
	}

	/** Sets up the WebView: JavaScript on, link clicks and page loads routed to this activity. */
	protected void initWebViews() {
		wb.getSettings().setJavaScriptEnabled(true);
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return QkWebActivity.this.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the spinner after each finished page; nothing shows it again for later
				// links.
				onPageFinishedCallBack();
			}
		});
	}

	public void onPageFinishedCallBack() {
		mProgress.setVisibility(View.GONE);
	}

	/** Links open in this WebView. */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// false lets the WebView load the URL itself; a subclass returns true to handle a link on
		// its own.
		return false;
	}
}
