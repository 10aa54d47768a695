// Stand-in for the analytics service's client library (not available here): hits are written to Logcat.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	static final String TAG = "Analytics";

	Tracker() {
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
	}

	public void trackException(String description, boolean fatal) {
		Log.i(TAG, "exception " + description + " (fatal: " + fatal + ")");
	}

	public void trackView(String screen) {
		Log.i(TAG, "view " + screen);
	}
}
