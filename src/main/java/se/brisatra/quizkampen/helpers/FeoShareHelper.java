package se.brisatra.quizkampen.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class FeoShareHelper {
    /**
     * All package matching here is by substring, so for example "vk" also matches any package
     * containing "vkontakte", and "mms" matches any package with those letters anywhere.
     */
    public static List<LabeledIntent> getLabeledIntents(Context c, String shareMailSubject, String shareMailText,
                                                        String shareTwitterText, String shareFacebookURL, String shareSMSText,
                                                        String shareInstagramText, String... excludePackages) {
        PackageManager pm = c.getPackageManager();

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, shareMailText);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareMailSubject);
        emailIntent.setType("message/rfc822");
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            boolean shouldContinue = false;
            // Any excludePackages entry found anywhere in the package name drops that activity
            // before any other check.
            for( String pack : excludePackages ) {
                if (packageName.contains(pack)) {
                    shouldContinue = true;
                    break;
                }
            }
            if( shouldContinue ) {
                continue;
            }
            // An email package is only set on emailIntent and adds nothing to the returned list.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("instagram") || packageName.contains("vkontakte") || packageName.contains("kakao") || packageName.contains("jp.naver.line")
                    || packageName.contains("twitter") || packageName.contains("whatsapp") || packageName.contains("kik") || packageName.contains("facebook")
                    || packageName.contains("vk") || packageName.contains("mms") || packageName.contains("android.gm") || packageName.toLowerCase(Locale.ENGLISH).contains("com.tencent.mm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Branch order decides the text: a package matching several substrings takes the
                // first matching branch. The "facebook" branch leaves EXTRA_TEXT out entirely when
                // shareFacebookURL is null, and "android.gm" also gets the subject and the rfc822
                // type.
                if (packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareTwitterText);
                } else if (packageName.contains("facebook")) {
                    if (shareFacebookURL != null) {
                        intent.putExtra(Intent.EXTRA_TEXT, shareFacebookURL);
                    }
                } else if (packageName.contains("mms") || packageName.contains("kakao") || packageName.contains("jp.naver.line")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareSMSText);
                } else if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareMailText);
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareMailSubject);
                    intent.setType("message/rfc822");
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, shareMailText);
                }
                LabeledIntent labeledIntent = new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon);
                intentList.add(labeledIntent);
            }
        }

        // A second query over image handlers adds only activities whose package contains
        // "instagram", each sharing the bundled image.
        Intent imgIntent = new Intent(Intent.ACTION_SEND);
        imgIntent.setType("image/*");
        List<ResolveInfo> resImgInfo = pm.queryIntentActivities(imgIntent, 0);
        for (int i = 0; i < resImgInfo.size(); i++) {
            // Extract the label and repackage it in a LabeledIntent
            ResolveInfo ri = resImgInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("instagram")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareInstagramText);
                // Called outside the try below, so an unchecked exception from copying the asset
                // escapes this method.
                String path = getPathToShareImage(c);
                intent.setType("image/*");
                try {
                    // Inserts the cached copy into the MediaStore as a new image and shares the
                    // returned content URI; a null URI leaves that activity out of the list.
                    final String imageUri = MediaStore.Images.Media.insertImage(c.getContentResolver(), path, "QK", "QK");
                    if( null != imageUri ) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                        intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return intentList;
    }

    /**
     * True when at least one image-send activity belongs to a package containing one of the four
     * substrings; the count is only compared against zero.
     */
    public static boolean hasImageShareApp(Context c) {
        PackageManager pm = c.getPackageManager();

        Intent imgIntent = new Intent(Intent.ACTION_SEND);
        imgIntent.setType("image/*");
        List<ResolveInfo> resImgInfo = pm.queryIntentActivities(imgIntent, 0);
        int nApps = 0;
        for (int i = 0; i < resImgInfo.size(); i++) {
            ResolveInfo ri = resImgInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("facebook") || packageName.contains("vkontakte")
                    || packageName.contains("instagram") || packageName.contains("twitter")) {
                ++nApps;
            }
        }

        return nApps > 0;
    }

    public static List<LabeledIntent> getImageIntents(Context c, CharSequence path, CharSequence shareText) {
        PackageManager pm = c.getPackageManager();
        List<LabeledIntent> intentList = new ArrayList<>();
        Intent imgIntent = new Intent(Intent.ACTION_SEND);
        imgIntent.setType("image/*");
        List<ResolveInfo> resImgInfo = pm.queryIntentActivities(imgIntent, 0);
        // FileProvider authority built from this app's own package name; it has to match a
        // provider declared for the app, or getUriForFile throws.
        final String pkg = c.getPackageName() + ".bragimageprovider";
        for (int i = 0; i < resImgInfo.size(); i++) {
            // Extract the label and repackage it in a LabeledIntent
            ResolveInfo ri = resImgInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("facebook") || packageName.contains("instagram")
                    || packageName.contains("twitter")) {
                Intent intent1 = new Intent();
                intent1.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent1.setAction(Intent.ACTION_SEND);
                intent1.putExtra(Intent.EXTRA_TEXT, shareText);
                intent1.setType("image/*");
                // The same file is wrapped once per matched activity, and path has to lie inside a
                // directory the provider exposes.
                Uri u = FileProvider.getUriForFile(c, pkg, new File(path.toString()));
                intent1.putExtra(Intent.EXTRA_STREAM, u);
                intentList.add(new LabeledIntent(intent1, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        return intentList;
    }

    /**
     * Copies the bundled asset into the cache directory on first use and returns the copy's path;
     * later calls reuse the existing file without copying again. Any failure while copying is
     * rethrown as a RuntimeException.
     */
    private static String getPathToShareImage(Context c) {
        File f = new File(c.getCacheDir() + "/instagram.jpg");
        if (!f.exists()) {
            try {
                InputStream is = c.getAssets().open("instagram.jpg");
                final int size = is.available();
                final byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(buffer);
                fos.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return f.getAbsolutePath();
    }
}
