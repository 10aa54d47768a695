package com.weltalia.amizoner.util;

import android.util.Log;

import com.weltalia.amizoner.web.TlsSocketFactory;

import javax.net.ssl.HttpsURLConnection;

/**
 * Installs, once, the TLS context that TlsSocketFactory builds for Apache HttpClient (on
 * LenientTrustManager, the platform's default trust store) as the default socket factory of
 * HttpsURLConnection.
 */
public class SslSetup {

	private static boolean configured = false;

	public static synchronized void configure() throws Exception {
		if (configured) {
			return;
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(TlsSocketFactory.createSslContext().getSocketFactory());
		configured = true;
		Log.i("SslSetup", "TLS context installed");
	}
}
