// Stand-in for the ad service's client library (not available here): callbacks are never called,
// since no ad is ever loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
