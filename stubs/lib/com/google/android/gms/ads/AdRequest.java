// Stand-in for the ad service's client library (not available here): a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
	static final String TAG = "Ads";

	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
