// Stand-in for the push service's client library (not available here): the registration id and
// the on-server flag are kept in the app's SharedPreferences; no push registration takes place.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String KEY_REGISTRATION_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	// Every device is supported.
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	// Returns "" when no id is stored.
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	// Issues no id yet: nothing is stored.
	public static void register(Context context, String... senderIds) {
		Log.i(TAG, "register (" + senderIds.length + " sender ids): no id is issued");
	}

	public static void unregister(Context context) {
		Log.i(TAG, "unregister");
		prefs(context).edit().remove(KEY_REGISTRATION_ID).remove(KEY_ON_SERVER).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
