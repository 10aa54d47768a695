// Stand-in for the bundled SOAP library's HTTP transport (org.a.b.d): posts the envelope to the "amizoner.server" setting.
package org.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.a.a.j;

public class d {
	public boolean g; // debug flag (no effect)
	private final int timeout;

	// host, port and file are ignored: the server comes from the "amizoner.server" setting
	public d(String host, int port, String file, int timeout) {
		this.timeout = timeout;
	}

	// posts the envelope's request and stores the parsed response in envelope.a
	public void a(String soapAction, j envelope) throws IOException {
		URL url = new URL(System.getProperty("amizoner.server", "http://127.0.0.1:8089") + "/api");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream out = c.getOutputStream();
			out.write(envelope.requestXml().getBytes("UTF-8"));
			out.close();
			int code = c.getResponseCode();
			if (code != 200) {
				throw new IOException("HTTP status: " + code);
			}
			InputStream in = c.getInputStream();
			try {
				envelope.readResponse(in);
			} finally {
				in.close();
			}
		} finally {
			c.disconnect();
		}
	}
}
