package com.weltalia.amizoner.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the AutoSync status text in the app's SharedPreferences.
 */
public class AutoSyncStatus {

	public static void update(Context context, String status) {
		SharedPreferences.Editor editor = context.getSharedPreferences("AutoSync", Context.MODE_PRIVATE).edit();
		editor.putString("Status", status);
		editor.commit();
	}
}
