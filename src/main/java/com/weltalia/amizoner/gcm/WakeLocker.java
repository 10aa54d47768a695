/*
 * Keeps at most one partial wake lock, held in a shared static field, so the CPU stays awake while
 * a push message is handled; acquire drops any lock already held before taking a new one, and
 * release failures go to analytics instead of being thrown.
 */
package com.weltalia.amizoner.gcm;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// Releasing first means two acquires in a row never leave an earlier lock held.
		releaseSafely();
		Log.i("WAKE ME UP", "Acquired!");

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock");
		wakeLock.acquire();
	}

	public static void release() {
		Log.i("WAKE ME UP", "Released!");
		releaseSafely();
		// Clearing the field stops a later releaseSafely from releasing the same lock again.
		wakeLock = null;
	}
	public static void releaseSafely() {
		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (Exception e) {
				EasyTracker.getTracker().trackException("WakeLocker:ReleaseItForMe:" + e.getMessage(), false);
			}
		}
	}
}
