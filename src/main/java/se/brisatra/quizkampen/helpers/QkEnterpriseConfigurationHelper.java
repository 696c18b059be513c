/*
 * Holds the enterprise build's settings in one lazily created instance and applies them to the UI.
 * loadEnterpriseSettings fetches a JSON object through the API wrapper. On success,
 * setEnterpriseSettings copies the company name, logo URL and token into fields, writes the
 * tagline limit into WelcomeScreenActivity, and may switch the background scheme. loadCompanyLogo
 * and loadCompanyName run their display task at once when the needed field is already filled;
 * otherwise they fetch the settings first and run the task afterwards. tokenizeUrl adds the stored
 * token to URLs, so it only changes URLs after a fetch has stored a token.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.login.WelcomeScreenActivity;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

public final class QkEnterpriseConfigurationHelper
{
	private static final String ENTERPRISE_CONFIG_KEY_LAST_SERVER_COLOR_INDEX = "ENTERPRISE_CONFIG_KEY_LAST_SERVER_COLOR_INDEX";
	private static final String ENTERPRISE_CONFIG_KEY_CURRENT_CLIENT_COLOR_INDEX = "ENTERPRISE_CONFIG_KEY_CURRENT_CLIENT_COLOR_INDEX";

    /**
     * Keys read from the settings JSON; the token key is also the query parameter name that
     * tokenizeUrl appends.
     */
    private static final String ENTERPRISE_SETTINGS_KEY_MAX_TAGLINE_CHARACTERS = "max_tagline_length";
    private static final String ENTERPRISE_SETTINGS_KEY_COMPANY_LOGO_URL = "logo";
    private static final String ENTERPRISE_SETTINGS_KEY_COMPANY_NAME = "name";
	private static final String ENTERPRISE_SETTINGS_KEY_DEFAULT_COLOR_SCHEME = "color_scheme";
    private static final String ENTERPRISE_SETTINGS_KEY_TOKEN = "token";

	private static final String SP_ENTERPRISE_CONFIG = "enterprise_config";

    /**
     * Monitor that guards creation of the single instance in getInstance.
     */
    private static final Object LOCK = new Object();
	/**
	 * volatile so that a thread seeing a non-null reference also sees the fully built object.
	 */
	private static volatile QkEnterpriseConfigurationHelper mInstance;

    /**
     * Returns the shared instance, creating it on first use with a second check under the lock so
     * that two racing threads build only one. Throws IllegalAccessError when the current product
     * is not the enterprise product, so callers in other builds must not reach this.
     */
    public static QkEnterpriseConfigurationHelper getInstance(@NonNull Context context)
	{
		if (ProductHelper.getProduct(context) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE)
		{
			throw new IllegalAccessError("Attempted to retrieve Enterprise configuration in a non-Enterprise product.");
		}

		QkEnterpriseConfigurationHelper ret = mInstance;
		if (mInstance == null)
		{
			synchronized (LOCK)
			{
				if (mInstance == null)
				{
					ret = new QkEnterpriseConfigurationHelper();
					mInstance = ret;
				}
			}
		}

		return ret;
	}

    /**
     * These fields stay null (or 0 for the index) until a successful fetch, and each keeps its
     * previous value when its key is missing from a later response.
     */
    private String mCompanyLogoUrl;
    private String mCompanyName;
	private int mDefaultColorSchemeIndex;
    private String mToken;

	private QkEnterpriseConfigurationHelper()
	{
	}

    /**
     * Each key is read in its own try, so a missing or mistyped entry is only logged and does not
     * stop the others from being applied.
     */
    private void setEnterpriseSettings(@NonNull QkBackgroundActivity qkBackgroundActivity, @NonNull JSONObject enterpriseSettings)
	{
        try
        {
            mCompanyName = enterpriseSettings.getString(ENTERPRISE_SETTINGS_KEY_COMPANY_NAME);
        }
        catch (JSONException e)
        {
            Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
        }

        try
        {
            mCompanyLogoUrl = enterpriseSettings.getString(ENTERPRISE_SETTINGS_KEY_COMPANY_LOGO_URL);
        }
        catch (JSONException e)
        {
            Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
        }

        try
        {
            mToken = enterpriseSettings.getString(ENTERPRISE_SETTINGS_KEY_TOKEN);
        }
        catch (JSONException e)
        {
            Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
        }

        try
        {
            // The tagline limit goes into a static field of the welcome screen, so it affects
            // every later use of that screen.
            WelcomeScreenActivity.TAGLINE_MAX_LENGTH_CHARACTERS = enterpriseSettings.getInt(ENTERPRISE_SETTINGS_KEY_MAX_TAGLINE_CHARACTERS);
        }
        catch (JSONException e)
        {
            Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
        }

		try
		{
			mDefaultColorSchemeIndex = enterpriseSettings.getInt(ENTERPRISE_SETTINGS_KEY_DEFAULT_COLOR_SCHEME);
			// A scheme the user chose by hand wins over the server default; in that case the
			// default is only stored in the field.
			if (!QkSettingsHelper.hasColorSchemeBeenManuallySet(qkBackgroundActivity))
			{
				changeBackground(qkBackgroundActivity, mDefaultColorSchemeIndex);
			}
		}
		catch (JSONException e)
		{
			Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
		}
	}

	/**
	 * Saves the index before redrawing, because the background and action bar calls take only the
	 * activity and not the index.
	 */
	private void changeBackground(@NonNull QkBackgroundActivity qkBackgroundActivity, int schemeIndex)
	{
		QkSettingsHelper.saveNewBg(qkBackgroundActivity, schemeIndex);
		QkBackgroundActivity.setBackgroundWithPattern(qkBackgroundActivity);
		qkBackgroundActivity.setActionbarBG();
	}

    public void loadEnterpriseSettings(@NonNull QkBackgroundActivity qkBackgroundActivity, @Nullable Runnable onLoadRunsOnUi)
    {
        // The request runs asynchronously, so this method returns before any settings are applied.
        Call<JSONObject> call = QkApiWrapper.getInstance(qkBackgroundActivity).getEnterpriseSettings();
        call.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(qkBackgroundActivity)
		{
            private QkBackgroundActivity mQkBackgroundActivity;
            private Runnable mOnLoad;

            // Copies the arguments into the anonymous callback and returns it, so it can be passed
            // straight to enqueue.
            private Callback<JSONObject> init(@NonNull  QkBackgroundActivity qkBackgroundActivity, Runnable onLoad)
            {
                mQkBackgroundActivity = qkBackgroundActivity;
                mOnLoad = onLoad;
                return this;
            }

            @Override
            protected void onApiSuccess(@NonNull JSONObject responseBody)
            {
                // Settings are applied before the follow-up runs, so the runnable sees the new
                // name, logo URL and token; the runnable is run only from this success path.
                setEnterpriseSettings(mQkBackgroundActivity, responseBody);
                if (mOnLoad != null)
                {
                    mOnLoad.run();
                }
            }
        }.init(qkBackgroundActivity, onLoadRunsOnUi));
    }

    /**
     * Shows the logo in the view, fetching the settings first when no logo URL is stored yet. When
     * adaptBackgroundColor is set, the view's background is painted with the logo's top-left pixel
     * colour once the image has loaded.
     */
    public void loadCompanyLogo(@NonNull QkBackgroundActivity qkBackgroundActivity, @NonNull ImageView into, boolean adaptBackgroundColor)
    {
        Runnable loadLogoTask = new Runnable()
        {
            private Context mContext;
            private ImageView mInto;
			private boolean shouldAdaptBackgroundColor;

            private Runnable init(@NonNull Context context, @NonNull ImageView into, boolean _shouldAdaptBackgroundColor)
            {
                mContext = context;
                mInto = into;
				shouldAdaptBackgroundColor = _shouldAdaptBackgroundColor;
                return this;
            }

            @Override
            public void run()
            {
				// Reads mCompanyLogoUrl when the task runs, not when it is built, so after a fetch
				// it uses the new URL; the image is cached both in memory and on disk.
				ImageCacheHelper.getImageLoader(mContext).displayImage(mCompanyLogoUrl, mInto, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build(), new ImageLoadingListener()
				{
					@Override
					public void onLoadingStarted(String s, View view)
					{

					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason)
					{

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						mInto.setAdjustViewBounds(true);
						if (shouldAdaptBackgroundColor)
						{
							int width = loadedImage.getWidth() - 1;
							int height = loadedImage.getHeight() - 1;
							int[] border = new int[(width * 2) + (height * 2)];
							for (int x = 0; x < width; x ++)
							{
								border[x] = loadedImage.getPixel(x, 0);
								border[x + width] = loadedImage.getPixel(x, height);
							}

							int doubleTheWidth = width * 2;
							for (int y = 0; y < height; y ++)
							{
								border[doubleTheWidth + y] = loadedImage.getPixel(0, y);
								border[doubleTheWidth + y + height] = loadedImage.getPixel(width, y);
							}

							// Splitting the colour into channels and passing them to Color.argb
							// rebuilds the same int: 0xFF102030 gives alpha 255, red 16, green 32
							// and blue 48, which become 0xFF102030 again.
							int color = loadedImage.getPixel(0,0);
							view.setBackgroundColor(Color.argb((color >> 24) & 0xff, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff));
						}
					}

					private float average(int[] args)
					{
						long sum = 0L;
						for(int x : args)
						{
							sum += x;
						}

						return sum / args.length;
					}

					@Override
					public void onLoadingCancelled(String s, View view)
					{
						
					}
				});
            }
        }.init(qkBackgroundActivity, into, adaptBackgroundColor);

        // An empty or null URL triggers a fetch, and the display task runs afterwards on success.
        if (TextUtils.isEmpty(mCompanyLogoUrl))
        {
            loadEnterpriseSettings(qkBackgroundActivity, loadLogoTask);
        }
        else
        {
            loadLogoTask.run();
        }
    }

    /**
     * Follows the same pattern as the logo: shows the stored name, or fetches the settings first
     * when none is stored.
     */
    public void loadCompanyName(@NonNull final QkBackgroundActivity qkBackgroundActivity, @NonNull final TextView into)
    {
        Runnable loadCompanyNameTask = new Runnable()
        {
            private TextView mInto;

            private Runnable init(@NonNull TextView into)
            {
                mInto = into;
                return this;
            }

            @Override
            public void run()
            {
                // Leaves the view untouched when the name is still empty, including after a fetch.
                if (!TextUtils.isEmpty(mCompanyName))
                {
                    FeoGraphicsHelper.addEnterpriseLogoTextStyle(qkBackgroundActivity, mInto);
                    // Locale.ENGLISH keeps the upper-casing independent of the device language,
                    // which would otherwise change letters such as i under Turkish rules.
                    mInto.setText(mCompanyName.toUpperCase(Locale.ENGLISH));
                }
            }
        }.init(into);

        if (TextUtils.isEmpty(mCompanyName))
        {
            loadEnterpriseSettings(qkBackgroundActivity, loadCompanyNameTask);
        }
        else
        {
            loadCompanyNameTask.run();
        }
    }

    /**
     * Returns url unchanged while no token is stored. With a token and a url that already has a
     * query, it appends &token= and the token, so p?a=1 with token T gives p?a=1&token=T.
     */
    @NonNull
    public String tokenizeUrl(@NonNull String url)
    {
        return !TextUtils.isEmpty(mToken) ? String.format(Locale.ENGLISH, (url.contains("?") ? "" : "?") + "%s&%s=%s", url, ENTERPRISE_SETTINGS_KEY_TOKEN, mToken) : url;
    }

    /**
     * With ampersand true this defers to the other overload. With it false, the token is appended
     * with no separator, so a url ending in ?, such as p?, becomes p?token=T. With no stored token
     * the url is returned as is.
     */
    @NonNull
    public String tokenizeUrl(@NonNull  String url, boolean ampersand)
    {
        return !TextUtils.isEmpty(mToken) ? (!ampersand ? String.format(Locale.ENGLISH, (url.contains("?") ? "" : "?") + "%s%s=%s", url, ENTERPRISE_SETTINGS_KEY_TOKEN, mToken) : tokenizeUrl(url)) : url;
    }
}
