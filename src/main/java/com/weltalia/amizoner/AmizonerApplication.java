package com.weltalia.amizoner;

import android.app.Application;

import com.parse.Parse;

/**
 * The app's start code: joins Parse (remote config) to the server named by the "amizoner.server"
 * setting.
 */
public class AmizonerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId("YOUR_PARSE_APPLICATION_ID")
				.clientKey("YOUR_PARSE_CLIENT_KEY")
				.server(server() + "/parse/")
				.build());
	}

	// The address of the services the app talks to: the "amizoner.server" setting
	public static String server() {
		return System.getProperty("amizoner.server", "http://127.0.0.1:8089");
	}
}
