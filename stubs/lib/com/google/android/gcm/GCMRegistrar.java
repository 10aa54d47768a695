// Stand-in for the push service's client library (not available here): the registration id and
// the on-server flag are kept in the app's SharedPreferences; register and unregister answer at
// once through GCMBroadcastReceiver, as the push service would, with a random id.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String KEY_REGISTRATION_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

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

	// Issues a new id; GCMBaseIntentService stores it.
	public static void register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString();
		Log.i(TAG, "register (" + senderIds.length + " sender ids): issued " + registrationId);
		answer(context, EXTRA_REGISTRATION_ID, registrationId);
	}

	// GCMBaseIntentService clears the id.
	public static void unregister(Context context) {
		Log.i(TAG, "unregister");
		answer(context, EXTRA_UNREGISTERED, context.getPackageName());
	}

	private static void answer(Context context, String extra, String value) {
		context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).putExtra(extra, value));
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
