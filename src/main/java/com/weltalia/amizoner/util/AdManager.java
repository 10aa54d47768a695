/*
 * Keeps the ad-free decision in two places, a process-wide flag and a boolean in the "PaidFor"
 * preferences file, and requests a banner only when neither marks the app ad-free. hideAds and
 * showAds write to the flag or to the preference, depending on their second argument.
 */
package com.weltalia.amizoner.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.weltalia.amizoner.R;

public class AdManager {

	/**
	 * Static, so it is true again each time the process starts; only the preference survives
	 * restarts.
	 */
	public static boolean adsEnabled = true;

	public static void hideAds(Context context, boolean adFreeExists) {

		if (adFreeExists)
			adsEnabled = false;
		else {
			SharedPreferences settings = context.getSharedPreferences(
					"PaidFor", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("PaidFor", true);
			editor.commit();
		}

	}

	public static void showAds(Context context, boolean adFreeExists) {

		if (adFreeExists)
			adsEnabled = true;
		else {
			SharedPreferences settings = context.getSharedPreferences(
					"PaidFor", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("PaidFor", false);
			editor.commit();
		}

	}

	/**
	 * Returns true when the flag is off or the stored value is true; for example, flag true with
	 * stored false gives false, and flag false with stored false gives true.
	 */
	public static boolean isAdFree(Context context) {

		SharedPreferences settings = context.getSharedPreferences("PaidFor", 0);
		boolean adFreeExists = settings.getBoolean("PaidFor", false);

		if (adsEnabled == false && adFreeExists == false)
			return true;
		else
			return adFreeExists;

	}

	public static void loadAdView(Context context) {

		// The context must be an Activity whose layout holds R.id.adView, or the cast fails.
		AdView adView = (AdView) ((Activity) context).findViewById(R.id.adView);
		requestAd(context, adView);

	}

	public static void requestAd(Context context, AdView adView) {

		if (isAdFree(context) == false) {
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("AB7070603528C8EDF9219CA88515BBA4")
					.build();
			adView.loadAd(adRequest);
		}

	}

}
