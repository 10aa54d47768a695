// Stand-in for the analytics service's client library (not available here): hits are written to Logcat.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	/**
	 * This only logs, whereas the library's setContext loads the tracking settings from the app's
	 * resources.
	 */
	public void setContext(Context context) {
		Log.i(Tracker.TAG, "setContext");
	}

	public void activityStart(Activity activity) {
		Log.i(Tracker.TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(Tracker.TAG, "activityStop " + activity.getClass().getSimpleName());
	}
}
