/*
 * Reports through the system ConnectivityManager whether an active network is connected, turning
 * any failure into a -1 result instead of throwing.
 */
package com.weltalia.amizoner.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChecker {
	private Context context;

	public NetworkChecker(Context context) {
		this.context = context;

	}

	// -1 if exception, 0 if no network, 1 if network is available
	public int checkConnection() {
		try {
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
			// A null active network means none is up, which gives 0, the same as a network that is
			// present but not connected.
			if (activeNetwork != null && activeNetwork.isConnected()) {
				return 1;
			} else {
				return 0;
			}
		} catch (Exception e) {
			Log.e("NETWORK ERROR", e.toString());
			return -1;
		}
	}
}
