// Stand-in for the university portal's SOAP API, the Parse remote-config endpoint and the app's push-registration server (tests only).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInServer {
	static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private final HttpServer server;
	private final Path dataDir;
	private final List<String[]> registrations = new CopyOnWriteArrayList<>();

	private StandInServer(HttpServer server, Path dataDir) {
		this.server = server;
		this.dataDir = dataDir;
	}

	// port 0 = a free port
	public static StandInServer start(int port, Path dataDir) throws IOException {
		HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		StandInServer s = new StandInServer(hs, dataDir);
		hs.createContext("/api", s::api);
		hs.createContext("/parse/", s::config);
		hs.createContext("/register", s::register);
		hs.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	// (regId, syncType) pairs posted to /register, oldest first
	public List<String[]> registrations() {
		return new ArrayList<>(registrations);
	}

	// args: [port] [dataDir]
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
		System.out.println("Stand-in server on " + start(port, dir).url() + " with data " + dir.toAbsolutePath());
	}

	// ---- HTTP handlers

	private void api(HttpExchange ex) throws IOException {
		String method = "?";
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", "POST only");
				return;
			}
			Element body = null;
			try (InputStream in = ex.getRequestBody()) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				for (Element e : children(f.newDocumentBuilder().parse(in).getDocumentElement())) {
					if ("Body".equals(e.getLocalName())) {
						body = e;
					}
				}
			}
			Element call = body == null || children(body).isEmpty() ? null : children(body).get(0);
			if (call == null) {
				fault(ex, "soap:Client", "No method in the SOAP body");
				return;
			}
			method = call.getLocalName();
			Map<String, String> p = new LinkedHashMap<>();
			for (Element e : children(call)) {
				p.putIfAbsent(e.getLocalName(), e.getTextContent()); // first occurrence wins
			}
			String result = answer(method, p, load());
			if (result == null) {
				fault(ex, "soap:Client", "Unknown method: " + method);
				return;
			}
			String ns = call.getNamespaceURI() == null ? "" : " xmlns=\"" + esc(call.getNamespaceURI()) + "\"";
			send(ex, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response" + ns + "><" + method + "Result>"
					+ result + "</" + method + "Result></" + method + "Response>"));
		} catch (org.xml.sax.SAXException e) {
			fault(ex, "soap:Client", "Bad SOAP request: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			fault(ex, "soap:Server", method + ": " + e);
		}
	}

	// Parse SDK remote config: {"params": <config.json>}
	private void config(HttpExchange ex) throws IOException {
		// Any request method and any headers get the config here, with no check of the application
		// id. Parse Server itself refuses a request that lacks the X-Parse-Application-Id header,
		// so this stub answers calls that the real endpoint would reject.
		if (!ex.getRequestURI().getPath().endsWith("/config")) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		Path f = dataDir.resolve("config.json");
		StringBuilder params = new StringBuilder();
		for (String line : Files.exists(f) ? Files.readAllLines(f) : List.of("{}")) {
			if (!line.trim().startsWith("#")) { // "#" lines are comments
				params.append(line).append('\n');
			}
		}
		send(ex, 200, "application/json", "{\"params\":" + params.toString().trim() + "}");
	}

	// push server: form body with regId and syncType
	private void register(HttpExchange ex) throws IOException {
		String regId = "", syncType = "";
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			if (kv[0].equals("regId")) {
				regId = v;
			} else if (kv[0].equals("syncType")) {
				syncType = v;
			}
		}
		registrations.add(new String[] { regId, syncType });
		System.out.println("Stand-in server: registered regId=" + regId + " syncType=" + syncType);
		send(ex, 200, "text/plain", "OK");
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static void fault(HttpExchange ex, String code, String message) throws IOException {
		send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
				+ esc(message) + "</faultstring></soap:Fault>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	// ---- data: stubs/data/portal.txt, one "kind|field|..." record a line

	private List<String[]> load() throws IOException {
		List<String[]> data = new ArrayList<>();
		for (String line : Files.readAllLines(dataDir.resolve("portal.txt"))) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] r = line.split("\\|", -1);
				for (int i = 0; i < r.length; i++) {
					r[i] = r[i].trim();
				}
				data.add(r);
			}
		}
		return data;
	}

	// records of a kind whose field i equals value (any value when null)
	private static List<String[]> find(List<String[]> data, String kind, int i, String value) {
		List<String[]> out = new ArrayList<>();
		for (String[] r : data) {
			if (r[0].equals(kind) && (value == null || (r.length > i && r[i].equals(value)))) {
				out.add(r);
			}
		}
		return out;
	}

	// a course's marks as {offset, time, "1"/"0" present}, oldest first
	private static List<String[]> marks(List<String[]> data, String courseId) {
		List<String[]> out = new ArrayList<>();
		for (String[] r : data) {
			if ((r[0].equals("present") || r[0].equals("absent")) && r[1].equals(courseId)) {
				for (String off : r[3].split("\\s+")) {
					if (!off.isEmpty()) {
						out.add(new String[] { off, r[2], r[0].equals("present") ? "1" : "0" });
					}
				}
			}
		}
		out.sort(Comparator.comparingInt((String[] m) -> Integer.parseInt(m[0])).thenComparing(m -> m[1]));
		return out;
	}

	// ---- the SOAP methods: the inner XML of <METHODResult>, or null for an unknown method

	private String answer(String method, Map<String, String> p, List<String[]> data) {
		String gen = p.getOrDefault("UserGenNo", "");
		List<String[]> users = find(data, "user", 3, gen);
		String sem = users.isEmpty() ? null : users.get(0)[4];
		StringBuilder s = new StringBuilder();
		switch (method) {
		case "Login": {
			String[] u = null;
			for (String[] r : find(data, "user", 1, p.get("UserName"))) {
				if (r[2].equals(p.get("Password"))) {
					u = r;
				}
			}
			return "<LOGIN><ITEM>" + el("UserGenNo", u == null ? "" : u[3]) + el("Semester", u == null ? "" : u[4])
					+ el("Name", u == null ? "" : u[5]) + el("LoginOf", u == null ? "" : u[6]) + "</ITEM></LOGIN>";
		}
		case "MyCoursesDetails":
			for (String[] c : find(data, "course", 1, gen)) {
				if (c[2].equals(p.get("Semester"))) {
					List<String[]> m = marks(data, c[3]);
					long attended = m.stream().filter(x -> x[2].equals("1")).count();
					double pct = m.isEmpty() ? 0 : attended * 100.0 / m.size();
					s.append("<ROW>").append(el("CourseCode", c[4])).append(el("CourseName", c[5]))
							.append(el("Attendance", String.format(Locale.US, "%d/%d (%.2f)", attended, m.size(), pct)))
							.append(el("SessionPlans", c[3])).append("</ROW>");
				}
			}
			return "<COURSE>" + s + "</COURSE>";
		case "AttendanceDetails":
			if (!find(find(data, "course", 1, gen), "course", 3, p.get("CourseId")).isEmpty()) {
				for (String[] m : marks(data, p.get("CourseId"))) {
					s.append("<ROW>").append(el("ClassDate", LocalDate.now().plusDays(Integer.parseInt(m[0])).format(DMY)))
							.append(el("SessionTime", m[1])).append(el("present", m[2]))
							.append(el("Absent", m[2].equals("1") ? "0" : "1")).append("</ROW>");
				}
			}
			return "<ATTENDANCE>" + s + "</ATTENDANCE>";
		case "My_Faculty":
			for (String[] c : find(data, "course", 1, gen)) {
				if (c[2].equals(sem)) {
					for (String[] f : find(data, "faculty", 1, c[3])) {
						s.append("<ROW>").append(el("CourseName", c[5] + " [" + c[6] + "] [" + c[4] + "]"))
								.append(el("FacultyName", f[2])).append("</ROW>");
					}
				}
			}
			return "<Myfaculty>" + s + "</Myfaculty>";
		case "TimeTable": {
			String day;
			try {
				day = LocalDate.parse(p.getOrDefault("ClassDate", "")).getDayOfWeek().name().substring(0, 3);
			} catch (Exception e) {
				day = "";
			}
			for (String[] r : find(data, "period", 1, gen)) {
				if (r[2].equalsIgnoreCase(day)) {
					StringBuilder info = new StringBuilder();
					for (int i = 5; i + 2 < r.length; i += 3) {
						info.append(info.length() > 0 ? " " : "").append(r[i]).append(" [").append(r[i + 1])
								.append("] [").append(r[i + 2]).append("]");
					}
					s.append("<ROW>").append(el("session", "Session " + r[3] + " (" + r[4] + ")"))
							.append(el("info", info.toString())).append("</ROW>");
				}
			}
			return "<TIMETABLE>" + s + "</TIMETABLE>";
		}
		case "Notices":
			if (!users.isEmpty()) {
				int id = 1;
				for (String[] n : find(data, "notice", 0, null)) {
					s.append("<ROW>").append(el("iNoticeId", "" + id++))
							.append(el("NDate", LocalDate.now().plusDays(Integer.parseInt(n[1])).format(DMY)))
							.append(el("New", n[2])).append(el("Message", n[3]))
							.append(el("Details", n[4].replace("\\n", "\n"))).append("</ROW>");
				}
			}
			return "<Notice>" + s + "</Notice>";
		case "Downloads":
			if (!users.isEmpty()) {
				for (String[] r : data) {
					if (r[0].equals("group")) {
						s.append("<ROW>").append(el("bHeader", "1")).append(el("sDocTitle", r[1]))
								.append(el("sDocDesc", "")).append(el("sDocFileLinkURL", "")).append("</ROW>");
					} else if (r[0].equals("doc")) {
						s.append("<ROW>").append(el("bHeader", "0")).append(el("sDocTitle", r[1]))
								.append(el("sDocDesc", r[2])).append(el("sDocFileLinkURL", r[3])).append("</ROW>");
					}
				}
			}
			return "<Downloads>" + s + "</Downloads>";
		default:
			return null;
		}
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
