/*
 * Groups static helpers used around the app: %@ string formatting, MD5 hex hashing and the salted
 * hash built on it, builders for CustomDialog variants, store URL selection based on the
 * installing store, and checks of accessibility state and package name. The dialog methods build
 * on one another: the get variants build a dialog, and the show variants build it and show it. No
 * state is kept between calls.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import packageverify.PackageVerifier;

import se.brisatra.quizkampen.act.settings.UserSettingsActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;

public class QkHelper
{

	/**
	 * @param string the string with %@ declarations
	 * @param args the arguments for the string format
	 * @return formatted string
     */
	public static String feoFormat(String string, Object... args)
	{
		// Turns %@ placeholders into %s so that such strings work with String.format; for example,
		// Score %@ with 5 gives Score 5.
		String tmp = string.replace("%@", "%s");
		return String.format(tmp, args);
	}

	public static String md5(String s)
	{
		String result;
		try
		{
			MessageDigest.getInstance("MD5");

			// Hashes the string's bytes and turns the 16-byte digest into 32 lowercase hex
			// characters.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			byte[] md5 = md.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < md5.length; i++)
			{
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
				// keeps the zero pad: byte 0x0a gives 266, then 10a, then 0a. The & 0xff stops
				// negative bytes from sign-extending, so -1 becomes 255 and then ff.
				sb.append(Integer.toString((md5[i] & 0xff) + 0x100, 16).substring(1));
			}
			result = sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			// An empty string is returned when MD5 is not available.
			result = "";
		}

		return result;
	}

	public static void showCustomOkDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence text)
	{
		CustomDialog dialog = getCustomOkDialog(context, title, text);
		dialog.show();
	}

	/**
	 * Builds a two-button dialog: the positive button opens url with an ACTION_VIEW intent, and
	 * the cancel button calls cancelListener, which may be null.
	 */
	public static CustomDialog getUrlLinkCustomDialog(@NonNull final Context context, @NonNull CharSequence title, @NonNull CharSequence body,
													  @NonNull CharSequence linkText, @NonNull final String url, @Nullable View.OnClickListener cancelListener)
	{
		return new CustomDialog.Builder(context)
				.withTitle(title)
				.withText(body)
				.addButton(CustomDialog.Builder.ACTION_NEGATIVE, context.getString(android.R.string.cancel), cancelListener, true, false)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, linkText, new View.OnClickListener()
				{
					@Override
					public void onClick(@NonNull View v)
					{
						final Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						context.startActivity(i);
					}
				}, true, false)
				.build();
	}

	/**
	 * The positive button acts only when action is email, and only when the current user ID is
	 * non-zero; it then opens user settings with the EMAIL_ACTION flag. action must be non-null,
	 * since equals is called on it when the button is pressed.
	 */
	public static CustomDialog getActionDialog(@NonNull final Context context, @NonNull CharSequence title, @NonNull CharSequence body,
													  final String action)
	{
		final String negativeString  = context.getString(android.R.string.cancel);
		final String positiveString = context.getString(android.R.string.yes);

		return new CustomDialog.Builder(context)
				.withTitle(title)
				.withText(body)
				.addButton(CustomDialog.Builder.ACTION_NEGATIVE, negativeString, null, true, false)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, positiveString, new View.OnClickListener()
				{
					@Override
					public void onClick(@NonNull View v)
					{
						if(action.equals("email"))
						{
							long userId = QkSettingsHelper.getCurrentUserId(context);
							if (userId != 0)
							{
								Intent userIntent = new Intent(context, UserSettingsActivity.class);
								userIntent.putExtra(DatabaseHandler.KEY_USER_ID, userId);
								userIntent.putExtra("EMAIL_ACTION", true);
								context.startActivity(userIntent);
							}
						}

					}
				}, true, false)
				.build();
	}

	public static void showUrlLinkCustomDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence body,
											   @NonNull CharSequence linkText, @NonNull final String url)
	{
		getUrlLinkCustomDialog(context, title, body, linkText, url, null).show();
	}

	public static void showActionDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence text, @NonNull String action)
	{
		getActionDialog(context, title, text, action).show();
	}

	/**
	 * True when at least one activity can handle the intent as a default-category match.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Compares the installer package reported by PackageVerifier with the store package literal;
	 * calling equals on the literal makes a null installer give false.
	 */
	public static boolean isInstalledByAmazon(Context c)
	{
		String amazon = "com.amazon.venezia";
		String installerName = PackageVerifier.getInstallerPackage(c.getPackageManager(), c.getPackageName());
		return amazon.equals(installerName);
	}

	public static String getPremiumURL(Context c)
	{
		String packageName = QkLanguageHelper.getPremiumAppName(c);

		String url = "market://details?id=" + packageName;

		try
		{
			if (isInstalledByAmazon(c))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				String amazonUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
				i.setData(Uri.parse(amazonUrl));
				if (isIntentAvailable(c, i))
				{
					url = amazonUrl;
				}
			}
		}
		catch (Exception e)
		{

		}

		return url;
	}

	public static String getReviewURL(Context c)
	{
		return "market://details?id=" + c.getPackageName();
	}

	/**
	 * The dialog can be neither cancelled nor closed, so its single positive button is the only
	 * way out; okListener may be null.
	 */
	public static CustomDialog getCustomDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence text, @NonNull CharSequence okString, @Nullable View.OnClickListener okListener)
	{
		return new CustomDialog.Builder(context)
				.withTitle(title)
				.withText(text)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, okString, okListener, true, false)
				.setCancelable(false)
				.setShowClose(false)
				.build();
	}

	public static CustomDialog getCustomDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence text, @NonNull CharSequence okString)
	{
		return getCustomDialog(context, title, text, okString, null);
	}

	/**
	 * Uses the platform OK string as the button label and passes no listener.
	 */
	public static CustomDialog getCustomOkDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence text)
	{
		return getCustomDialog(context, title, text, context.getString(android.R.string.ok));
	}

	public static CustomDialog getCustomOkDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence text, @Nullable View.OnClickListener okListener)
	{
		return getCustomDialog(context, title, text, context.getString(android.R.string.ok), okListener);
	}

	public static CustomDialog getConnectionErrorCustomDialog(@NonNull Context context)
	{
		return getCustomOkDialog(context, context.getString(R.string.error_oops_title), context.getString(R.string.error_oops_mess));
	}

	public static void showConnectionErrorCustomDialog(@NonNull Context context)
	{
		getConnectionErrorCustomDialog(context).show();
	}

	public static void showErrorCustomOkDialog(@NonNull Context context, @NonNull CharSequence text)
	{
		showCustomOkDialog(context, context.getString(R.string.error_oops_title), text);
	}

	/**
	 * Puts hash in front of value before hashing, so hash h with value v gives md5 of hv; swapping
	 * the two gives a different result.
	 */
	public static String generatePseudoEncryption(String value, String hash)
	{
		String temp = hash+value;
		return md5(temp);
	}

	//returns true, if user is currently using talkback
	public static boolean isUsingTalkBack(Context context)
	{
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		boolean checkEnabled = false;
		boolean isEnabled = false;

		// The check runs only above API level 14; below that the method returns false.
		if(android.os.Build.VERSION.SDK_INT > 14)
		{
			checkEnabled = true;
		}

		if(checkEnabled && am != null)
		{
			boolean isAccessibilityEnabled = am.isEnabled();
			boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();
			// Both accessibility and explore-by-touch must be on, so accessibility services
			// without touch exploration give false.
			isEnabled = isExploreByTouchEnabled && isAccessibilityEnabled;
		}

		return isEnabled;
	}

	/**
	 * True only for the four listed package names; any other build gives false.
	 */
	public static boolean isSwedenOrNorway(Context c)
	{
		String appName = c.getPackageName();
		return appName.equals("se.brisatra.quizkampen") ||
				appName.equals("se.brisatra.quizkampen.premium") ||
				appName.equals("se.brisatra.quizkampen.no.premium") ||
				appName.equals("se.brisatra.quizkampen.no.lite");
	}

	/**
	 * The result depends only on a fixed literal, so it is the same on every call.
	 */
	public static boolean isCmo()
	{
		return "global_pPremium".toLowerCase(Locale.ENGLISH).contains("cmo");
	}
}
