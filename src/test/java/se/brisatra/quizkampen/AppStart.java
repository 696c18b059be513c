package se.brisatra.quizkampen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric is the app's host here. Starts the stand-in game server, launches the app from
 * the manifest's launcher intent as a phone would, prints what the screen shows and writes target/start.png.
 * Run by README's start command (mvn -B verify -Dtest=AppStart); the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart
{
	/**
	 * Not a check but the app's entry run in Robolectric; it asserts nothing and fails only if the
	 * app cannot start or the screenshot cannot be written.
	 */
	@Test
	public void start() throws Exception
	{
		QkTestHost.startServer();
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// The launcher class is read from the manifest's launcher intent, so a change of launcher
		// activity needs no change here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// The condition is already true, so this idles the main looper exactly once and returns.
		QkTestHost.waitFor(() -> true);

		View root = activity.getWindow().getDecorView();
		// 1080 x 1920 px is the configured w360dp-h640dp at xxhdpi (3x): 360 * 3 = 1080, 640 * 3 =
		// 1920.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
		System.out.println(QkTestHost.screenTexts(activity));
		System.out.println("=== screenshot: target/start.png");
	}
}
