/*
 * Stand-in for the operator's servers, which can't be reached here: one small server that holds the
 * accounts of a data file, checks logins, keeps sessions by cookie and renders the logged-in account's
 * counters in the form each of the app's poolers reads. It listens on 127.0.0.1:80 and :443; a run points
 * www.dobrestvari.rs, api.telenor.rs and www.telenor.rs at this machine with -Djdk.net.hosts.file, and its key
 * pair comes from -Dportal.keystore / -Dportal.storepass.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInPortal {

	/** One account of the data file. */
	static final class Account {
		String user, password, phone, name, tariff = "", debt = "";
		boolean line;
		final List<String[]> params = new ArrayList<>();   // key, name, value
		final List<String[]> counters = new ArrayList<>(); // id, name, value, unit, description
	}

	private static volatile List<Account> accounts = new ArrayList<>();
	private static final Map<String, Account> sessions = new ConcurrentHashMap<>();
	private static boolean started;

	/**
	 * Serves the accounts of the given file, starting the server on the first call. The file holds
	 * tab-separated lines: "account user password phone name" starts an account, and "tariff", "debt",
	 * "param key name value", "counter id name value unit description" and "line" (the device's own
	 * number, which the API answers for) belong to the account above them.
	 */
	public static synchronized void serve(File data) throws Exception {
		List<Account> loaded = new ArrayList<>();
		for (String row : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] f = row.split("\t", -1);
			Account a = loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
			switch (f[0]) {
			case "account":
				a = new Account();
				a.user = f[1]; a.password = f[2]; a.phone = f[3]; a.name = f[4];
				loaded.add(a);
				break;
			case "tariff": a.tariff = f[1]; break;
			case "debt": a.debt = f[1]; break;
			case "line": a.line = true; break;
			case "param": a.params.add(new String[] { f[1], f[2], f[3] }); break;
			case "counter": a.counters.add(new String[] { f[1], f[2], f[3], f[4], f.length > 5 ? f[5] : "" }); break;
			default: break; // comments and blank lines
			}
		}
		accounts = loaded;
		sessions.clear();
		if (started)
			return;

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pass = System.getProperty("portal.storepass").toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("portal.keystore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", StandInPortal::handle);
			server.start();
		}
		started = true;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String sid = cookie != null && cookie.matches(".*SID=[^;]+.*") ? cookie.replaceAll(".*SID=([^;]+).*", "$1") : "";
		Account session = sessions.get(host + sid);
		String body;

		if (host.equals("www.dobrestvari.rs") && path.equals("/login.php"))
			body = login(ex, host, find(form.get("j_username"), null, form.get("j_password")));
		else if (host.equals("www.dobrestvari.rs") && path.equals("/service.php"))
			body = session == null ? "{\"status\":\"SERVICE_FAULT\",\"message\":\"No session\"}"
					: "{\"status\":\"OK\",\"data\":{\"HTML\":\"" + json(accountHtml(session)) + "\"},\"format\":\"json\"}";
		else if (host.equals("www.telenor.rs") && path.equals("/portal/"))
			body = login(ex, host, find(null, form.get("brtel"), form.get("lozinka")));
		else if (host.equals("www.telenor.rs") && path.equals("/portal/racun/stanjeracuna.php"))
			body = session == null ? "<html><body><p>Ovaj deo sajta je samo za registrovane korisnike.</p></body></html>"
					: billHtml(session);
		else if (path.equals("/index.php") || path.equals("/portal/logout.php")) {
			sessions.remove(host + sid);
			body = "<html><body>Odjavljeni ste.</body></html>";
		} else if (host.equals("api.telenor.rs") && path.equals("/mymenu/account/"))
			body = apiAccount(ex.getRequestHeaders().getFirst("X-Telenor-API-ID"));
		else {
			send(ex, 404, "Not found");
			return;
		}
		send(ex, 200, body);
	}

	private static Account find(String user, String phone, String password) {
		for (Account a : accounts)
			if ((user != null ? a.user.equals(user) : a.phone.equals(phone)) && a.password.equals(password))
				return a;
		return null;
	}

	/** Opens a session for a matching account; a refused login gets the login page again. */
	private static String login(HttpExchange ex, String host, Account account) {
		if (account == null)
			return "<html><body><form method=\"post\">Pogrešno korisničko ime ili lozinka.</form></body></html>";
		String sid = UUID.randomUUID().toString();
		sessions.put(host + sid, account);
		ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
		return "<html><body>Dobrodošli, " + account.name + "</body></html>";
	}

	/** The account page of the first portal, with one flash object per counter. */
	private static String accountHtml(Account a) {
		StringBuilder sb = new StringBuilder("<div class=\"account\">\n");
		sb.append("<p>Tarifni paket: <b>").append(a.tariff).append("</b></p>\n");
		sb.append("<p>Trenutno zaduženje bez PDV-a <span>iznos:</span><b>").append(a.debt).append("</b></p>\n");
		for (String[] c : a.counters)
			sb.append("<object data=\"counter.swf\"><param name=\"flashvars\" value=\"tekst=")
					.append((c[1] + " " + c[3]).trim().replace(' ', '+')).append("&amp;val=").append(c[2])
					.append("\"></object>\n");
		return sb.append("</div>").toString();
	}

	/** The bill page of the second portal: the user, then a row per value and a row per section. */
	private static String billHtml(Account a) {
		StringBuilder sb = new StringBuilder("<html><body><div id=\"_user\">Korisnik: ").append(a.name)
				.append(" [ Odjavi se ]</div>\n<table>\n");
		sb.append(row("Tarifni paket:", a.tariff)).append(row("Trenutno zaduženje:", a.debt + " din."));
		sb.append("<tr><td>Stanje na vašem broju</td></tr>\n");
		for (String[] c : a.counters)
			sb.append("<tr><td>").append(c[1]).append(":</td><td>").append(c[2]).append("</td><td>").append(c[3])
					.append("</td></tr>\n");
		sb.append("<tr><td>Račun</td></tr>\n");
		for (String[] p : a.params)
			sb.append(row(p[1] + ":", p[2]));
		return sb.append("</table></body></html>").toString();
	}

	private static String row(String name, String value) {
		return "<tr><td>" + name + "</td><td>" + value + "</td></tr>\n";
	}

	/**
	 * The account document of the API, for the account on the device's own line. An add-on without a
	 * description has no description element.
	 */
	private static String apiAccount(String apiId) {
		Account a = null;
		for (Account each : accounts)
			if (each.line)
				a = each;
		if (apiId == null || a == null)
			return "<error>forbidden</error>";
		StringBuilder sb = new StringBuilder("<account><name>").append(a.tariff).append("</name><params>");
		for (String[] p : a.params)
			sb.append("<item><key>").append(p[0]).append("</key><name>").append(p[1]).append("</name><value>")
					.append(p[2]).append("</value></item>");
		sb.append("</params><addons>");
		for (String[] c : a.counters)
			sb.append("<addon><id>").append(c[0]).append("</id><name>").append(c[1]).append("</name><value>")
					.append(c[2]).append("</value><unit>").append(c[3]).append("</unit>")
					.append(c[4].isEmpty() ? "" : "<description>" + c[4] + "</description>").append("</addon>");
		return sb.append("</addons></account>").toString();
	}

	/** JSON string escaping: quotes, slashes, control characters and non-ASCII as \\u escapes. */
	private static String json(String s) {
		StringBuilder sb = new StringBuilder();
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\' || ch == '/')
				sb.append('\\').append(ch);
			else if (ch == '\n')
				sb.append("\\n");
			else if (ch == '\t')
				sb.append("\\t");
			else if (ch < 0x20 || ch > 0x7e)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&"))
			if (pair.contains("="))
				form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return form;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
