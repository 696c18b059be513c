package se.brisatra.quizkampen.act.base;

import android.app.Application;
import android.content.Context;

import se.brisatra.quizkampen.helpers.facebook.FacebookSdkDelegateProvider;
import se.brisatra.quizkampen.helpers.vk.VkSdkDelegateProvider;

/**
 * The Application: starts the Facebook and VK SDKs (VKSdk.initialize only works from here)
 * and gives code without a Context the application's.
 */
public class MainApplication extends Application {
	private static MainApplication sApp;

	/**
	 * Null until onCreate has run, so code that calls this needs the Application to have been
	 * created first.
	 */
	public static Context getApp() {
		return sApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the SDKs start, so getApp already returns the application if their setup
		// reaches code that uses it.
		sApp = this;
		FacebookSdkDelegateProvider.getDelegate().sdkInitialize(this, null);
		VkSdkDelegateProvider.getDelegate().sdkInitialize(this);
	}
}
