/*
 * Launches an external app with the user id and TV token, and opens its store page when that app
 * is not the only match for the launch intent. The intent targets a fixed package and activity,
 * and isCorrectReceiver checks that it resolves before the extras are added and the activity is
 * started. isAppInstalled and getPackage choose between two package names by checking which one is
 * installed.
 */
package se.brisatra.quizkampen.act.gametable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import packageverify.PackageVerifier;

public class TvHelper {
	private static final String COMPONENT_CLASS = "de.itv.quizduellimersten.ui.MainActivity";
	private static final String FEO_LOGIN_SCHEME_ = "ardQuizLogin";

	private static String KEY_USER_ID = "feoUserId";
	private static String KEY_TV_TOKEN = "feoTvToken";

	public static void openItvApp(Activity activity, long userId, String tvToken) {
		String itvPackage = "de.itv.quizduellimersten";
		openItvApp(activity, itvPackage, userId, tvToken);
	}

	/**
	 * Returns true only when the package manager resolves the intent to exactly one activity whose
	 * package equals pack, ignoring case; zero or several matches give false.
	 */
	public static boolean isCorrectReceiver(Activity activity, Intent sendIntent, String pack){
		boolean isCorrect = false;
		
		List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(sendIntent, 0);
        if(resInfos.size() == 1)
        {
            for(ResolveInfo ri : resInfos)
            {
                String tmpPackageName = ri.activityInfo.packageName;
                if(pack.equalsIgnoreCase(tmpPackageName))
                {
                     isCorrect = true;
                }
            }
        }
               
		return isCorrect;
	}
	
	public static void openItvApp(Activity activity, String itvPackage,
			long userId, String tvToken) {
		Intent f = new Intent(Intent.ACTION_SEND,
				Uri.parse(FEO_LOGIN_SCHEME_ + "://"));
		// With an explicit component, the query in isCorrectReceiver finds the target activity
		// only if it is installed, so an absent app leads to the store page instead.
		f.setComponent(new ComponentName(itvPackage, COMPONENT_CLASS));
		if (isCorrectReceiver(activity, f, itvPackage)){
			f.putExtra(KEY_USER_ID, userId);
			f.putExtra(KEY_TV_TOKEN, tvToken);
			activity.startActivity(f);
		} else {
			// target app is not the single receiver, show it in the store
			showInPlay(itvPackage, activity);
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		boolean installed = false;
		try {
			// Any non-null package info counts as installed; a NameNotFoundException counts as not
			// installed.
			PackageInfo found = PackageVerifier.fetchPackageInfo(packageManager, packageName, 0);
			if (found != null) {
				installed = true;
			} else {
				installed = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static String getPackage(Context context) { // return premiumVersion
														// if installed,
														// otherwise liteVersion
														// (default)
		String liteVersion = "se.brisatra.quizkampen.de.lite";
		String premiumVersion = "se.brisatra.quizkampen.de.premium";

		String versionToCall = liteVersion;
		if (isAppInstalled(context, premiumVersion)) {
			versionToCall = premiumVersion;
		}

		return versionToCall;
	}

	private static void showInPlay(String packs, Activity activity) {
		// The market URI opens the package's store listing, and FLAG_ACTIVITY_NEW_TASK starts it
		// as its own task.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packs));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
