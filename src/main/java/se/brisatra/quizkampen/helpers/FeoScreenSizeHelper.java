/*
 * Caches a screen size taken from an activity's display metrics minus an estimated status bar, and
 * separately finds the navigation bar size by comparing the app's usable display size with the
 * real display size. The cached size lives in one static field: getSize(Activity) fills it once
 * under the class lock, and getSize() just returns whatever is there, which is (0,0) before the
 * first fill.
 */
package se.brisatra.quizkampen.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import packageverify.ReflectionInvoker;

import se.brisatra.quizkampen.models.FeoSize;

public class FeoScreenSizeHelper {
    /**
     * Shared by both getSize overloads; once filled it is never recomputed, even if the display
     * changes.
     */
    private static FeoSize size = new FeoSize(0,0);


    public synchronized static FeoSize getSize(Activity a){
        if( size.isEmptySize() ){
            size = getMetrics(a);
        }
        return size;
    }

    public static  FeoSize getSize(){
        return size;
    }

    /**
     * Subtracts a fixed 25 dp status bar estimate from the display height; at density 2.0 that is
     * (int)(50 + 0.5) = 50 px, so a 1920 px high display gives 1870.
     */
    public static FeoSize getMetrics(Activity a){
        DisplayMetrics metrics = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final float scale = a.getResources().getDisplayMetrics().density;
        int statusBarHeightPixels = (int) (25 * scale + 0.5f);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels - statusBarHeightPixels;
        return new FeoSize(screenWidth,screenHeight);
    }
	@SuppressLint("NewApi")
	public static Point getNavigationBarSize(Context context) {
		Point appUsableSize = getAppUsableScreenSize(context);
		Point realScreenSize = getRealScreenSize(context);

		// navigation bar on the right
		if (appUsableSize.x < realScreenSize.x) {
			return new Point(realScreenSize.x - appUsableSize.x,
					appUsableSize.y);
		}

		// navigation bar at the bottom
		if (appUsableSize.y < realScreenSize.y) {
			return new Point(appUsableSize.x, realScreenSize.y
					- appUsableSize.y);
		}

		// navigation bar is not present
		return new Point();
	}
	
	@SuppressLint("NewApi")
	public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT < 13) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        } else {
            display.getSize(size);
        }
        return size;
    }

	@SuppressLint("NewApi")
	public static Point getRealScreenSize(Context context) {
		Point size = new Point();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		// Below API 14 nothing is read and (0,0) is returned. On 14 to 16 the raw getters are
		// called by reflection; a failure is logged and leaves any unread field at 0, which the
		// caller above then treats as no navigation bar.
		if (Build.VERSION.SDK_INT >= 17) {
			display.getRealSize(size);
		} else if (Build.VERSION.SDK_INT >= 14) {
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				size.x = (Integer) ReflectionInvoker.invoke(mGetRawW, display, new Object[0]);

				Method mGetRawH = Display.class.getMethod("getRawHeight");
				size.y = (Integer) ReflectionInvoker.invoke(mGetRawH, display, new Object[0]);
			} catch (NoSuchMethodException e) {
                Log.e(FeoScreenSizeHelper.class.getName(), e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(FeoScreenSizeHelper.class.getName(), e.getMessage(), e);
            } catch (InvocationTargetException e) {
                Log.e(FeoScreenSizeHelper.class.getName(), e.getMessage(), e);
            }
		}
		return size;
	}
}
