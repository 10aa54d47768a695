package com.weltalia.amizoner.web;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Validates server certificates, client certificates and accepted issuers with
 * the default trust manager for the given key store.
 */
public class LenientTrustManager implements X509TrustManager {
	private X509TrustManager defaultTrustManager = null;

	/**
	 * Get the default X509 trust manager for the given key store. This method
	 * fetches the default trust managers, and however many trust managers are
	 * returned, we always take the first.
	 * <br>
	 * If no trust manager is returned, a <code>NoSuchAlgorithmException</code>
	 * will be thrown.
	 * <p>
	 * <small> <strong>NOTE</strong>: This doesn't actually figure out which of
	 * the trust managers is the actual <strong>X509</strong> trust manager, it
	 * only takes the first. </small>
	 * </p>
	 * 
	 * @param store
	 *            the key store to find a trust manager for
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public LenientTrustManager(KeyStore store)
			throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null store makes the factory use the platform's default trust store.
		factory.init(store);
		TrustManager[] trustManagers = factory.getTrustManagers();
		if (trustManagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}

		// Assumes the first manager is an X509TrustManager. Any other type throws
		// ClassCastException here.
		this.defaultTrustManager = (X509TrustManager) trustManagers[0];
	}

	/*
	 * @see
	 * javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate
	 * [], java.lang.String)
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// A rejected chain surfaces as the delegate's CertificateException.
		this.defaultTrustManager.checkClientTrusted(chain, authType);
	}

	/*
	 * @see
	 * javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.
	 * X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		// The server chain is checked by the default manager. A failure aborts the handshake in
		// verifyHostname's startHandshake call.
		this.defaultTrustManager.checkServerTrusted(chain, authType);

	}

	/*
	 * @see
	 * javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.defaultTrustManager.getAcceptedIssuers();
	}
}
