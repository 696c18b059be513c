/*
 * Works out the product variant from characters of the app's lowercased package name and chooses
 * the backend link from string resources. isStaging and isFulmium both require PackageVerifier to
 * report no installer package and a fixed literal to contain the matching marker; getBackendLink
 * picks the staging URL only when isStaging holds.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

import packageverify.PackageVerifier;

import se.brisatra.quizkampen.base.R;

@SuppressWarnings("unused")
public abstract class ProductHelper {
    public static final int PRODUCT_QUIZKAMPEN =            0;
    public static final int PRODUCT_PIXDUEL =               1;
    public static final int PRODUCT_QUIZKAMPEN_ENTERPRISE = 2;

    @SuppressWarnings("WeakerAccess")
    private ProductHelper() { throw new IllegalAccessError("No instances."); }

    @Product
    public static int getProduct(@NonNull Context context) {
        final String pk = context.getPackageName().toLowerCase();
        // The product is read from fixed positions in the package name
        final int product;
        // A 'p' at index 12 selects PIXDUEL; otherwise a name longer than 26 characters with "ent"
        // at indices 23 to 25 selects ENTERPRISE, and anything else QUIZKAMPEN. A package name of
        // 12 characters or fewer makes charAt throw.
        switch( pk.charAt(12) ) {
            case 'p':
                product = PRODUCT_PIXDUEL;
                break;
            default:
                product = pk.length() > 26 && 'e' == pk.charAt(23) && 'n' == pk.charAt(24) && 't' == pk.charAt(25) ?
                        PRODUCT_QUIZKAMPEN_ENTERPRISE :
                        PRODUCT_QUIZKAMPEN;
                break;
        }
        return product;
    }


    public static boolean isStaging(@NonNull Context context) {
        return PackageVerifier.getInstallerPackage(context.getPackageManager(), context.getPackageName()) == null &&
                "4.4.5".toLowerCase(Locale.ENGLISH).contains("staging");
    }

    public static boolean isFulmium(@NonNull Context context) {
        return PackageVerifier.getInstallerPackage(context.getPackageManager(), context.getPackageName()) == null &&
                "4.4.5".toLowerCase(Locale.ENGLISH).contains("fulmium");
    }


    @NonNull
    public static CharSequence getBackendLink(@NonNull Context context) {
        return context.getText(isStaging(context) ? R.string.url_basic_staging : R.string.url_basic);
    }

    @SuppressWarnings("UnusedDeclaration")
    @IntDef({PRODUCT_QUIZKAMPEN, PRODUCT_PIXDUEL, PRODUCT_QUIZKAMPEN_ENTERPRISE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Product { }
}
