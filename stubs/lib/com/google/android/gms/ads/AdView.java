// Stand-in for the ad service's client library (not available here): an empty view that never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i(AdRequest.TAG, "AdView.loadAd: no ad is loaded");
	}
}
