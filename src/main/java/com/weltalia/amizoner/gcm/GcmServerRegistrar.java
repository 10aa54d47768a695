/*
 * Posts a push registration id with a sync type to the push server's /register path as a
 * URL-encoded form. It marks the device as registered on the server only when the server answers
 * HTTP 200.
 */
package com.weltalia.amizoner.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.weltalia.amizoner.AmizonerApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the push registration id and the sync type to the app's push server, whose address is
 * the "amizoner.server" setting.
 */
public class GcmServerRegistrar {

	public static boolean register(Context context, String regId, int syncType) {
		HttpURLConnection connection = null;
		try {
			// regId is URL-encoded because it is a form value; syncType is an int and is appended
			// as it is. GCMIntentService.onRegistered passes -1.
			String body = "regId=" + URLEncoder.encode(regId, "UTF-8") + "&syncType=" + syncType;
			connection = (HttpURLConnection) new URL(AmizonerApplication.server() + "/register").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 returns false and leaves the registered-on-server flag
			// unchanged. An exception does the same through the catch.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("GCMTAG", "Push server answered " + connection.getResponseCode());
				return false;
			}
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		} catch (Exception e) {
			Log.e("GCMTAG", "Push server registration failed: " + e);
			return false;
		} finally {
			// connection is still null when building or opening the URL throws, so it is checked
			// before disconnect.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
