/*
 * Compares the package basename carried in the broadcast with this app's own basename. When they
 * match and the package name does not contain "premium", it clears app data except the database,
 * deletes the "quizkampen" and "cookies.db" databases, then kills its own process.
 */
package se.brisatra.quizkampen.act.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import java.util.Locale;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Deletes the app data and kills the process when a broadcast for this package basename
 * arrives, unless this is a premium package.
 */
public class LogOutReceiver extends BroadcastReceiver {
	/**
	 * Prefixed with the class's canonical name, so the extra key cannot collide with extras
	 * defined elsewhere.
	 */
	public static final String EXTRA_PACKAGE_BASENAME = LogOutReceiver.class.getCanonicalName() + ".EXTRA_KEY_PACKAGE_BASENAME";

	@Override
	public void onReceive(@NonNull Context context, @NonNull Intent intent) {
		String packageBasename = QkSettingsHelper.getPackageBasename(context);
		// Both checks must pass; the premium test lower-cases the package name with
		// Locale.ENGLISH, so any capitalisation of "premium" matches.
		boolean doLogOut = packageBasename.contentEquals(intent.getStringExtra(EXTRA_PACKAGE_BASENAME)) && (context.getPackageName().toLowerCase(Locale.ENGLISH).contains("premium") == false);

		if (doLogOut) {
			cleanData(context);
			die();
		}
	}

	private void cleanData(@NonNull Context context) {
		QkSettingsHelper.clearAppDataExceptDatabase(context);
		context.deleteDatabase("quizkampen");
		context.deleteDatabase("cookies.db");
		context.deleteDatabase("cookies.db");
	}

	private void die() {
		// Killing this process right after the wipe stops in-memory state, such as a logged-in
		// user held in memory, from outliving the deleted data.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
