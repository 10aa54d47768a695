// Stand-in for the bundled SOAP library's envelope (org.a.a.j): writes the SOAP 1.1 request and reads the response body.
package org.a.a;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class j {
	public boolean p; // .NET style flag; the wire format is always .NET-like here
	public Object a; // response body (an h) after the call
	private Object out; // outgoing body

	public j(int version) {
		// version ignored: always SOAP 1.1
	}

	// sets the outgoing body
	public void a(Object request) {
		out = request;
	}

	// the request envelope as XML text
	public String requestXml() {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		h body = (h) out;
		s.append('<').append(body.name);
		if (body.ns != null && body.ns.length() > 0) {
			s.append(" xmlns=\"").append(esc(body.ns)).append('"');
		}
		s.append('>');
		writeProps(s, body);
		s.append("</").append(body.name).append('>');
		return s.append("</soap:Body></soap:Envelope>").toString();
	}

	private static void writeProps(StringBuilder s, h e) {
		for (int i = 0; i < e.a_(); i++) {
			Object v = e.a_(i);
			s.append('<').append(e.names.get(i)).append('>');
			if (v instanceof h) {
				writeProps(s, (h) v);
			} else if (v != null) {
				s.append(esc(v.toString()));
			}
			s.append("</").append(e.names.get(i)).append('>');
		}
	}

	private static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// parses a response envelope; a = the first element inside soap:Body
	public void readResponse(InputStream in) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			root = f.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("bad SOAP response: " + e.getMessage());
		}
		Element body = firstChild(root);
		while (body != null && !"Body".equals(body.getLocalName())) {
			body = nextSibling(body);
		}
		Element result = body == null ? null : firstChild(body);
		if (result == null) {
			throw new IOException("bad SOAP response: no body");
		}
		if ("Fault".equals(result.getLocalName())) {
			throw new IOException("SOAP Fault: " + result.getTextContent());
		}
		a = toH(result);
	}

	// every child element becomes an h; a leaf keeps its text
	private static h toH(Element e) {
		h x = new h(e.getNamespaceURI(), e.getLocalName());
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				x.b(n.getLocalName(), toH((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		if (x.a_() == 0 && text.length() > 0) {
			x.text = text.toString();
		}
		return x;
	}

	private static Element firstChild(Node n) {
		Node c = n.getFirstChild();
		while (c != null && !(c instanceof Element)) {
			c = c.getNextSibling();
		}
		return (Element) c;
	}

	private static Element nextSibling(Node n) {
		Node c = n.getNextSibling();
		while (c != null && !(c instanceof Element)) {
			c = c.getNextSibling();
		}
		return (Element) c;
	}
}
