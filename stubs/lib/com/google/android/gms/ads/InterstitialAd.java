// Stand-in for the ad service's client library (not available here): an interstitial that never loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	// The listener is never called, since no ad is loaded.
	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
		Log.i(AdRequest.TAG, "InterstitialAd.loadAd (" + adUnitId + "): no ad is loaded");
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
