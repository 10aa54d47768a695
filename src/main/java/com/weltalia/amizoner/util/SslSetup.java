package com.weltalia.amizoner.util;

import android.util.Log;

import com.weltalia.amizoner.web.LenientTrustManager;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Installs, once, a TLS context built on LenientTrustManager (the platform's default trust
 * store) as the default socket factory of HttpsURLConnection, as TlsSocketFactory does for
 * Apache HttpClient.
 */
public class SslSetup {

	private static boolean configured = false;

	public static synchronized void configure() throws Exception {
		if (configured) {
			return;
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new LenientTrustManager(null) }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		configured = true;
		Log.i("SslSetup", "TLS context installed");
	}
}
