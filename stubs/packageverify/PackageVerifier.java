// Stand-in for the outside package-lookup code packageverify.PackageVerifier, which no registry serves.
// It asks the PackageManager.
package packageverify;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageVerifier {

	public static PackageInfo fetchPackageInfo(PackageManager packageManager, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return packageManager.getPackageInfo(packageName, flags);
	}

	public static String getInstallerPackage(PackageManager packageManager, String packageName) {
		return packageManager.getInstallerPackageName(packageName);
	}
}
