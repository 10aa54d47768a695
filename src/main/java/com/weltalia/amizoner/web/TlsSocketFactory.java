/*
 * Supplies TLS sockets to the Apache HttpClient connection layer, all built from one SSLContext
 * that each instance creates on first use. That context hands trust checks to LenientTrustManager,
 * which is given a null key store and so delegates to the platform's default trust managers. Each
 * socket returned by connectSocket or by the layered createSocket has finished its handshake and
 * passed the default HTTPS hostname verifier.
 */
package com.weltalia.amizoner.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory {
	private SSLContext sslContext = null;

	/**
	 * Creates a "TLS" SSLContext that uses a LenientTrustManager.
	 * 
	 * @return initiated SsLContext
	 * @throws IOException
	 */
	public static SSLContext createSslContext() throws IOException {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new LenientTrustManager(null) },
					null);
			return ctx;
		} catch (Exception ex) {
			// Any setup failure is rethrown as an IOException that carries only the original
			// message.
			throw new IOException(ex.getMessage());
		}
	}

	private SSLContext getSslContext() throws IOException {
		// Built once per factory instance and reused for every later socket it creates.
		if (this.sslContext == null) {
			this.sslContext = TlsSocketFactory.createSslContext();
		}

		return this.sslContext;
	}

	private static void verifyHostname(SSLSocket sslsock, String host)
			throws IOException {
		// The handshake runs first so the session holds the peer certificates the verifier checks.
		// On a mismatch the socket is closed before the exception propagates.
		sslsock.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host,
				sslsock.getSession())) {
			sslsock.close();
			throw new SSLException("Hostname " + host
					+ " does not match the server certificate");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket,
	 * java.lang.String, int, java.net.InetAddress, int,
	 * org.apache.http.params.HttpParams)
	 */
	@Override
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

		// Binding happens only when a local address or a positive port is given; a negative port
		// then becomes 0, which asks the system for any free port.
		if ((localAddress != null) || (localPort > 0)) {
			// we need to bind explicitly
			if (localPort < 0)
				localPort = 0; // indicates "any"

			InetSocketAddress isa = new InetSocketAddress(localAddress,
					localPort);
			sslsock.bind(isa);
		}

		// The connect timeout bounds only this call; the socket timeout set next applies to later
		// reads, including those during the handshake.
		sslsock.connect(remoteAddress, connTimeout);
		sslsock.setSoTimeout(soTimeout);
		verifyHostname(sslsock, host);
		return sslsock;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.conn.scheme.SocketFactory#createSocket()
	 */
	@Override
	public Socket createSocket() throws IOException {
		return this.getSslContext().getSocketFactory().createSocket();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.http.conn.scheme.LayeredSocketFactory#createSocket(java.net
	 * .Socket, java.lang.String, int, boolean)
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over a socket that is already connected; with autoClose set to true, closing
		// the result also closes the underlying socket.
		SSLSocket sslsock = (SSLSocket) this.getSslContext()
				.getSocketFactory().createSocket(socket, host, port, autoClose);
		verifyHostname(sslsock, host);
		return sslsock;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.conn.scheme.SocketFactory#isSecure(java.net.Socket)
	 */
	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Any two instances compare equal, and hashCode returns the class hash so that equal
		// objects share one hash.
		if (o == null)
			return false;
		else if (o.getClass().equals(TlsSocketFactory.class))
			return true;
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return TlsSocketFactory.class.hashCode();
	}
}
