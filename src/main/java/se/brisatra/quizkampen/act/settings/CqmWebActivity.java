/*
 * Runs a web search for the "query" intent extra inside a WebView, drawn over a window background
 * decoded from the "screenshot" byte-array extra. onCreate shows a loading dialog, starts the
 * search load and wires two touch listeners. Both listeners scale the touched view and swap the
 * bottom toolbar between two bitmaps rotated by 180 degrees. Holding the tap-to-show area also
 * fades the web view out. The inner WebViewClient keeps every navigation inside the view. Once a
 * page finishes without a redirect, it closes the dialog and animates the back button when the
 * history's can-go-back state changes.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.views.AnimationFactory;

public class CqmWebActivity extends QkBackgroundActivity {

    /**
     * The query is appended after its spaces become '+', so "capital of France" loads
     * ...?q=capital+of+France.
     */
    private static final String GOOGLE_URL = "https://google.com/search?q=";

    private WebView mWebView;
    private ProgressDialog mProgressDialog;
    private ImageButton mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cqmweb);
        // Shown before the first load and dismissed by CqmWebViewClient.onPageFinished once a page
        // completes with no redirect in between.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.general_loading));
        mProgressDialog.show();

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new CqmWebViewClient());

        // getStringExtra gives null when "query" is absent, so this line needs the extra to be
        // present.
        mWebView.loadUrl(GOOGLE_URL + getIntent().getStringExtra("query").replace(" ", "+"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

        final LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottomtoolbar);

        Bitmap notPressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.questions_tap_hold_bg);
        Matrix rotationMatrix = new Matrix();
        // One matrix serves both toolbar bitmaps, so the pressed and unpressed backgrounds get the
        // same 180-degree turn.
        rotationMatrix.postRotate(180);
        final BitmapDrawable notPressed = new BitmapDrawable(getResources(),Bitmap.createBitmap(notPressedBitmap, 0, 0, notPressedBitmap.getWidth(), notPressedBitmap.getHeight(), rotationMatrix, true));

        Bitmap pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.questions_tap_hold_bg_down);
        final BitmapDrawable pressed = new BitmapDrawable(getResources(),Bitmap.createBitmap(pressedBitmap, 0, 0, pressedBitmap.getWidth(), pressedBitmap.getHeight(), rotationMatrix, true));

        if (bottomBar != null) {
            ViewHelper.setBackgroundCompat(bottomBar, notPressed);
        }
        LinearLayout tapToShow = (LinearLayout)findViewById(R.id.tap_to_show);
        if (tapToShow != null) {
            // Returning true consumes every event, so the layout keeps receiving the gesture
            // through UP or CANCEL. The web view stays faded only while the finger is down.
            tapToShow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            AnimationFactory.fadeOut(mWebView);
                            setUnifiedScale(v, .95f);
                            ViewHelper.setBackgroundCompat(bottomBar, pressed);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            AnimationFactory.fadeIn(mWebView);
                            setUnifiedScale(v, 1f);
                            ViewHelper.setBackgroundCompat(bottomBar, notPressed);
                            break;
                    }
                    return true;
                }
            });
        }
        // A zero-duration alpha animation with fill before and after draws the button at 40%
        // opacity from the start, matching its disabled state. onPageFinished later animates
        // between 0.4 and 1.0.
        Animation fadeAnimation = new AlphaAnimation(1.0f, 0.4f);
        fadeAnimation.setFillEnabled(true);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setFillBefore(true);
        fadeAnimation.setDuration(0);
        mBackButton = (ImageButton)findViewById(R.id.web_back);
        if (mBackButton != null) {
            mBackButton.startAnimation(fadeAnimation);
            mBackButton.setEnabled(false);
            mBackButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            setUnifiedScale(v, .95f);
                            ViewHelper.setBackgroundCompat(bottomBar, pressed);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            setUnifiedScale(v, 1f);
                            ViewHelper.setBackgroundCompat(bottomBar, notPressed);
                            break;
                        // performClick runs only when the button is enabled, and that is also the
                        // only path here that restores the scale and background on release.
                        case MotionEvent.ACTION_UP:
                            if (v.isEnabled()) {
                                v.performClick();
                                setUnifiedScale(v, 1f);
                                ViewHelper.setBackgroundCompat(bottomBar, notPressed);
                            }
                            break;
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Decoded again on every onStart. Reading byteArray.length requires the "screenshot" extra
        // to be present.
        byte[] byteArray = getIntent().getByteArrayExtra("screenshot");
        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        BitmapDrawable background = new BitmapDrawable(getResources(), bmp);

        Window root = getWindow();
        root.setBackgroundDrawable(background);
    }

    private class CqmWebViewClient extends WebViewClient {

        /**
         * Set when shouldOverrideUrlLoading loads a URL itself and cleared in onPageStarted.
         * onPageFinished acts only while it is false.
         */
        private boolean isRedirected;
        /**
         * Cached canGoBack result, so the fade runs only on a change. It starts false, matching
         * the back button's initial faded, disabled state.
         */
        private boolean wasAbleToGoBack;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this same view and returning true keeps link navigation inside
            // the WebView.
            view.loadUrl(url);
            isRedirected = true;
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!isRedirected){
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // After the first results page, canGoBack is false, equal to the cached false, so
                // nothing happens. After following a link it turns true, the button is enabled and
                // fades from 0.4 to 1.0 over 500 ms.
                if (wasAbleToGoBack != mWebView.canGoBack()) {
                    wasAbleToGoBack = mWebView.canGoBack();
                    AlphaAnimation anim;

                    if (mWebView.canGoBack()) {
                        mBackButton.setEnabled(true);
                        anim = new AlphaAnimation(0.4f, 1.0f);
                    } else {
                        mBackButton.setEnabled(false);
                        anim = new AlphaAnimation(1.0f, 0.4f);
                    }

                    anim.setDuration(500);
                    anim.setFillEnabled(true);
                    anim.setFillAfter(true);
                    anim.setFillBefore(true);

                    mBackButton.startAnimation(anim);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            isRedirected = false;
        }
    }

    /**
     * ViewCompat applies the same factor to both axes; callers pass 0.95 on press and 1 on
     * release.
     */
    private void setUnifiedScale(@NonNull View view, float scale) {
        ViewCompat.setScaleX(view, scale);
        ViewCompat.setScaleY(view, scale);
    }

    /**
     * Public handler that steps back only when history exists. After each finished page, the
     * button's enabled state follows the same canGoBack check.
     */
    public void webViewBackClick(@NonNull View view) {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }
}
