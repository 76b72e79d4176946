/*
 * onCreate, which runs before any activity, stores the application context in a static field;
 * getAppContext returns null until then.
 */
package de.ellazo;

import android.app.Application;
import android.content.Context;

/**
 * Application named in the manifest. Holds the application context for static access, set before
 * any activity or fragment class is loaded.
 */
public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
}
