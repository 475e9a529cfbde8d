/*
 * Holds process-wide app state in static fields: the application context, the version name, the
 * analytics tracker and flags read elsewhere. onCreate fills these when the Android framework
 * creates the application, so getContext returns null before then.
 */
package com.welrarel.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WelrarelApplication extends Application {
	private boolean created;
	public static boolean loggingEnabled = true;
	public static boolean testMode = false;
	public static boolean useSsl = true;
	private static Context context = null;
	static public String appVersion = "";
	private static AnalyticsTracker tracker;

	public static Context getContext() {
		return context;
	}

	public static AnalyticsTracker getTracker() {
		return tracker;
	}
	
	public boolean isCreated() {
		return created;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		context = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		created = true;
		context = this;
		WelrarelApplication.tracker = null;
		PackageManager pm = getPackageManager();

		// If the package manager is null, appVersion keeps its empty initial value.
		if (pm != null) {
			try {
				PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
				appVersion = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				appVersion = "";
			}
		}
	}
	
}
