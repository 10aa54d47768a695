// Stand-in for the analytics service's client library (not available here): hits are written to Logcat.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
	private static final GAServiceManager INSTANCE = new GAServiceManager();

	private GAServiceManager() {
	}

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}

	// Hits are logged as they happen, so nothing is queued.
	public void dispatch() {
		Log.i(Tracker.TAG, "dispatch");
	}
}
