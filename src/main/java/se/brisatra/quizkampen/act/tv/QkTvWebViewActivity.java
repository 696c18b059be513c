/*
 * Hosts a quiz web page in a WebView that keeps the screen on, uses an 8 MiB HTML5 app cache and
 * exposes a JavaScript bridge named "android". The page calls the bridge's uploadFile to open a
 * camera/album dialog, and onActivityResult sends the chosen picture back to the page's addImg as
 * Base64 JPEG text. Back presses go to the page's androidBack once the page has called hasLoaded,
 * and the page resets the press count with registerBack. When the chrome client's file chooser has
 * stored mUploadMessage, onActivityResult hands the picked Uri to that callback instead of
 * injecting the image.
 */
package se.brisatra.quizkampen.act.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.Base64Helper;

/**
 * Activity that displays the web WebView of Quizkampen.
 */
public class QkTvWebViewActivity extends QkWebActivity {
	private final static int FILECHOOSER_RESULTCODE   = 303;
	private final static int CAMERA_RESULTCODE = 12;
	/**
	 * While non-null, onActivityResult passes the result Uri here and then clears it, in place of
	 * the addImg path.
	 */
	private ValueCallback<Uri> mUploadMessage;
	public final static int MEDIA_TYPE_IMAGE = 2;
	/**
	 * Set only by the page through hasLoaded; until then the back key gets the default activity
	 * behaviour.
	 */
	private boolean loaded;
	private long lastBackTime;
	private int backCounter;
	/**
	 * Camera output Uri, stored before the camera starts so onActivityResult can read the photo
	 * back from it.
	 */
	private Uri tempPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Sets the WebView background to the colour that we want to use.
	 */
	private void setWebViewBackground() {
		wb.setBackgroundColor(Color.parseColor("#2777b5"));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}
	}

	protected void initWebViews() {
		super.initWebViews();
		enableHTML5AppCache();
		setWebViewBackground();
		wb.addJavascriptInterface(new WebAppInterface(this), "android");
	}

	@Override
	public void onPageFinishedCallBack() {
		super.onPageFinishedCallBack();
		setWebViewBackground();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		// A host matches when it is the listed host exactly or ends with one of the listed domain
		// suffixes; a URL with no host goes to the else branch.
		if (host != null && (host.equals("tvquiz.broadcast-partner.example") || host.endsWith(".tvquiz.broadcast-partner.example") || host.endsWith(".tv-companion.example"))) {
			view.loadUrl(url);
		}

		else {
			// Any other URL is handed to whatever app handles ACTION_VIEW.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}

		// Returning true in both branches means the WebView never loads the URL on its own.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only successful results for the two request codes here are handled; any other result
		// does nothing.
		if (resultCode == RESULT_OK && (requestCode == FILECHOOSER_RESULTCODE || requestCode == CAMERA_RESULTCODE)) {
			if (null == mUploadMessage) {
				try {
					InputStream stream;
					if (requestCode == CAMERA_RESULTCODE) {
						stream = getContentResolver().openInputStream(tempPath);
					} else {
						stream = getContentResolver().openInputStream(
								intent.getData());
					}
					Bitmap bm = BitmapFactory.decodeStream(stream);
					stream.close();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The picture is re-encoded as JPEG at quality 100, whatever format the source
					// was in.
					bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					// The bitmap can be released here because its bytes are already in baos.
					bm.recycle();
					byte[] image = baos.toByteArray();
					String text = Base64Helper
							.encodeToString(image, 2);
					// The Base64 text is placed inside a single-quoted JavaScript string literal
					// passed to the page's addImg.
					wb.loadUrl("javascript:addImg('" + text + "')");
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// A null intent gives the callback a null Uri.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
	}

	/**
	 * Create a file Uri for saving an image
	 */
	private static Uri getOutputMediaFileUri(int type) {
		File file = getOutputMediaFile(type);
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * Create a File for saving an image
	 */
	private static File getOutputMediaFile(int type) {
		// Photos go under a subfolder of the shared public Pictures directory.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "MyCameraApp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				// Returning null makes useCamera return without starting the camera.
				return null;
			}
		}

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
		// Any other type leaves mediaFile null; two images taken within the same second get the
		// same name.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_" + timeStamp + ".jpg");
		}

		return mediaFile;
	}

	@Override
	public void onBackPressed() {
		// Example: after five forwarded presses backCounter is 5; a sixth press more than 5000 ms
		// after the first one falls through to the default behaviour, unless registerBack has
		// reset the count in between.
		boolean timedOut = backCounter > 4 && lastBackTime > 0 && System.currentTimeMillis() - lastBackTime > 5000;
		if(!loaded || timedOut) {
			super.onBackPressed();
		} else {
			backCounter+=1;
			// The time of the first forwarded press is the start of the 5000 ms window.
			if(backCounter == 1)
				lastBackTime = System.currentTimeMillis();
			wb.loadUrl("javascript:androidBack()");
		}
	}

	private void enableHTML5AppCache() {
		// 1024*1024*8 = 8,388,608 bytes.
		wb.getSettings().setAppCacheMaxSize( 1024*1024*8);
		// The cache sits under the app's own data directory, built from the package name.
		wb.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache");
		wb.getSettings().setAllowFileAccess( true );
		wb.getSettings().setAppCacheEnabled( true );
		wb.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );
	}

	public void useCamera() {
		Intent chooserIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		if (fileUri == null) {
			return;
		}
		chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		tempPath = fileUri;
		startActivityForResult(chooserIntent, CAMERA_RESULTCODE);
	}

	public void chooseFile() {
		Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
		chooserIntent.setType("image/*");
		startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
	}

	/**
	 * Neither button sets mUploadMessage, so a picture chosen here returns to the page through
	 * addImg.
	 */
	private void startUploadDialog() {
		String cameraString = getResources().getString(R.string.camera);
		String albumString = getResources().getString(R.string.album);
		new CustomDialog.Builder(QkTvWebViewActivity.this)
				.withTitle(String.format(Locale.ENGLISH, "%s/%s", cameraString, albumString))
				.withText(R.string.choose_file)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, cameraString,
						new View.OnClickListener() {
							@Override
							public void onClick(@NonNull View v) {
								useCamera();
							}
						}, true, false)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, albumString,
						new View.OnClickListener() {
							@Override
							public void onClick(@NonNull View v) {
								chooseFile();
							}
						}, true, false).build().show();
	}


	// WebChromeClient
	class QkWebChromeClient extends WebChromeClient {
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);

		}

		/**
		 * Unlike the other two overloads, this one accepts any MIME type; acceptType is not read.
		 */
		public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String fileType, String capture){
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
		}
	}

	// WebAppInterface
	public class WebAppInterface {
		Context mContext;
		WebAppInterface(Context c){
			mContext = c;
		}

		@JavascriptInterface
		public void closeActivity(){
			QkTvWebViewActivity.this.finish();
		}

		@JavascriptInterface
		public void uploadFile() {
			// Bridge methods run off the UI thread, so the dialog is posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startUploadDialog();
				}
			});
		}

		@JavascriptInterface
		public void hasLoaded() {
			loaded = true;
		}

		@JavascriptInterface
		public void registerBack() {
			// Lets the page restart the back-press count and its 5000 ms window.
			lastBackTime = 0;
			backCounter = 0;
		}
	}
}
