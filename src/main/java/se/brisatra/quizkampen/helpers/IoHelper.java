/*
 * Writes and deletes files in a per-package folder under a "brisatra" directory on external
 * storage, with every path built by getSanitizedFileForName. The class is abstract and its
 * constructor throws, so it is used only through its static methods.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public abstract class IoHelper {

    @SuppressWarnings("WeakerAccess")
    private IoHelper() { throw new IllegalAccessError("No instances."); }

    @NonNull
    @SuppressWarnings("all")
    private static File getAppExternalStorage() {
        return new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separatorChar +
                "brisatra"
        );
    }

    private static boolean initAppExternalStorage() {
        File f = getAppExternalStorage();
        //noinspection all
        return f.exists() || f.mkdirs();
    }

    @NonNull
    @SuppressWarnings("all")
    public static File getSanitizedFileForName(@NonNull Context context, @NonNull String fileName) {
        // Joins the app root, the package name and fileName as given; for package a.b and name
        // x.png the file is <external>/brisatra/a.b/x.png.
        String dirName = String.format(Locale.ENGLISH, "%s%c%s",
                getAppExternalStorage(), File.separatorChar, context.getPackageName());
        return new File(dirName, fileName);
    }

    @SuppressWarnings("all")
    public static boolean saveBytesAs(@NonNull Context context, @NonNull byte[] data, @NonNull String fileName, boolean overwrite) {
        boolean ret = initAppExternalStorage();
        try {
            File outFile = getSanitizedFileForName(context, fileName);
            if( outFile.exists() && !overwrite ) {
                ret = false;
            } else {
                if( overwrite && outFile.exists() ) {
                    ret &= outFile.delete();
                }
                ret &= outFile.getParentFile().exists() || outFile.getParentFile().mkdirs();
                FileOutputStream outStream = new FileOutputStream(outFile);
                outStream.write(data);
                outStream.flush();
                outStream.close();
            }
        }catch (IOException e){
            Log.e(IoHelper.class.getName(), e.getLocalizedMessage(), e);
            ret = false;
        }
        return ret;
    }


    public static boolean deleteFile(@NonNull Context context, @NonNull String fileName) {
        // Returns false when the file does not exist or cannot be removed.
        return getSanitizedFileForName(context, fileName).delete();
    }
}
