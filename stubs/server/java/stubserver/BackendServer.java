/*
 * Stand-in for the newsstand's backend (the maker's server cannot be had): serves the calls the
 * app makes (see README), computing each answer from its data file (stubs/server/data/backend.json):
 * users, products, issues with their pages of text, social commands; it records sessions,
 * devices, purchases, registrations and crash traces. It listens on this machine only: https on
 * 443 (activation and the API under /api/) and http on 80 (crash traces); the app's host names
 * reach it through the JVM's hosts file setting (stubs/server/hosts).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
	public static final String BASE_URL = "https://localhost/api/";

	private static BackendServer running;

	private final JSONObject data;
	private final Issues issues;

	/** Session key -> user. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Session key ("" for no session) -> the device id last sent with it. */
	private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
	private final List<JSONObject> deviceActions = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** User -> store product ids bought. */
	private final Map<String, List<String>> purchases = new ConcurrentHashMap<String, List<String>>();
	private final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
	private final List<Map<String, String>> traces = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** For the tests: PDFs end at half their bytes, as when a connection ends early. */
	private volatile boolean cutPdfs;

	public BackendServer(String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		issues = new Issues(data);
	}

	/** The server of this process on the app's ports, started once. */
	public static synchronized BackendServer startDefault() throws Exception {
		if (running == null) {
			BackendServer server = new BackendServer("stubs/server/data/backend.json");
			server.start(443, 80, System.getProperty("stub.keystore", "target/stub-ssl.jks"));
			running = server;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		startDefault();
		System.out.println("Stand-in backend: " + BASE_URL + " (activation https://activation.example/app/, traces http://dr.example/trace/)");
	}

	public void start(int httpsPort, int httpPort, String keystore) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				// TLS 1.2: the JDK's https server can stall in a TLS 1.3 handshake
				SSLParameters parameters = ssl.getDefaultSSLParameters();
				parameters.setProtocols(new String[] {"TLSv1.2"});
				params.setSSLParameters(parameters);
			}
		});
		https.createContext("/app/", this::activation);
		https.createContext("/api/", this::api);
		https.setExecutor(Executors.newFixedThreadPool(8));
		https.start();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/trace/", this::trace);
		http.setExecutor(Executors.newFixedThreadPool(2));
		http.start();
	}

	// What the server recorded, for the tests

	public List<JSONObject> getDeviceActions() {
		return deviceActions;
	}

	public List<String> getRegistrations() {
		return registrations;
	}

	public List<Map<String, String>> getTraces() {
		return traces;
	}

	public List<String> getCalls() {
		return calls;
	}

	public Issues getIssues() {
		return issues;
	}

	public void setCutPdfs(boolean cut) {
		cutPdfs = cut;
	}

	public List<String> getPurchases(String user) {
		return purchases.containsKey(user) ? purchases.get(user) : Collections.<String>emptyList();
	}

	// Handlers

	private void activation(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		boolean known = data.optString("activation_token").equals(query.get("key")) && data.optString("app_id").equals(query.get("appname"));
		send(exchange, 200, "text/plain", (known ? "OK>" + BASE_URL : "ko").getBytes(StandardCharsets.UTF_8));
	}

	private void trace(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		Map<String, String> form = query(body.toString("UTF-8"));
		if (!"POST".equals(exchange.getRequestMethod()) || !form.containsKey("stacktrace")) {
			send(exchange, 400, "text/plain", "no trace".getBytes(StandardCharsets.UTF_8));
			return;
		}
		traces.add(form);
		send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private void api(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().substring("/api/".length());
		calls.add(path);
		try {
			String[] raw = path.split("/", -1);
			String command = raw[0];
			Map<String, String> p = new HashMap<String, String>();
			for (int i = 1; i + 1 < raw.length; i += 2) p.put(raw[i], URLDecoder.decode(raw[i + 1], "UTF-8"));
			String session = p.containsKey("sessionKey") ? p.get("sessionKey") : "";
			String user = sessions.get(session);
			switch (command) {
				case "login":
					sendJson(exchange, login(p.get("user"), p.get("pwd")));
					break;
				case "validateSession":
					sendJson(exchange, user != null && user.equals(p.get("user")) ? ok() : error(18, "session expired"));
					break;
				case "productList":
					devices.put(session, String.valueOf(p.get("deviceId")));
					sendJson(exchange, productList(p.get("user"), user));
					break;
				case "issues":
					sendJson(exchange, issuesOf(p.get("prod"), session));
					break;
				case "cover":
					send(exchange, 200, "image/png", issues.cover(p.get("prod"), p.get("issue"), Integer.parseInt(p.get("width")), Integer.parseInt(p.get("height"))));
					break;
				case "pdf":
					byte[] pdf = issues.pdf(p.get("sku"));
					if (pdf == null) sendJson(exchange, error(8, "no such issue"));
					else send(exchange, 200, "application/pdf", cutPdfs ? Arrays.copyOf(pdf, pdf.length / 2) : pdf);
					break;
				case "checkHash":
					sendJson(exchange, checkHash(p.get("sku"), p.get("hash")));
					break;
				case "updateSignature":
					devices.put(session, String.valueOf(p.get("uuid")));
					JSONObject issue = issues.find(p.get("sku"));
					sendJson(exchange, issue == null ? error(8, "no such issue") : issues.signature(issue, p.get("uuid"), new JSONObject()));
					break;
				case "purchase":
					sendJson(exchange, purchase(p.containsKey("user") ? p.get("user") : user, p.get("prod_id"), p.get("purchase_receipt")));
					break;
				case "requestCommands":
					sendJson(exchange, ok().put("commands", data.optJSONArray("commands")));
					break;
				case "manageDevice":
					sendJson(exchange, manageDevice(p.get("data")));
					break;
				case "registerUser":
					sendJson(exchange, register(p.get("user")));
					break;
				default:
					sendJson(exchange, error(404, "unknown call " + command));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// The calls

	private JSONObject login(String user, String password) throws JSONException {
		JSONObject account = account(user);
		if (account == null || !account.optString("password").equals(password)) return error(5, "wrong user or password");
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		return ok().put("token", token);
	}

	private JSONObject productList(String askedUser, String sessionUser) throws JSONException {
		if (askedUser != null && !askedUser.isEmpty() && !askedUser.equals(sessionUser)) return error(18, "session expired");
		JSONObject account = account(sessionUser);
		JSONArray list = new JSONArray();
		JSONArray products = data.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			boolean owned = product.optBoolean("free") || owns(account, product);
			JSONArray storeInfo = product.optJSONArray("store_info");
			if (!owned && storeInfo == null) continue;
			JSONArray productIssues = product.getJSONArray("issues");
			JSONObject last = productIssues.getJSONObject(0);
			String code = product.getString("prod_code");
			JSONObject item = new JSONObject()
					.put("prod_code", code)
					.put("prod_title", product.getString("prod_title"))
					.put("category", product.optString("category"))
					.put("type", owned ? product.getString("type") : "inapp_" + product.getString("type"))
					.put("store_title", product.getString("prod_title"))
					.put("issues_count", productIssues.length())
					.put("issues_url", "issues/prod/" + code)
					.put("cover_url", "cover/prod/" + code + "/issue/" + last.getString("sku"))
					.put("last_issue_title", last.getString("title"))
					.put("last_issue_date", last.getString("year"))
					.put("last_issue_number", last.getString("number"))
					.put("last_issue_year", last.getString("year"))
					.put("last_issue_timestamp", last.getLong("timestamp"))
					.put("last_issue_hash", issues.hash(last))
					.put("last_issue_filename", last.getString("sku") + ".pdf")
					.put("download_size", issues.pdfSize(last))
					.put("only_shop", last.optInt("only_shop"))
					.put("meta_data", new JSONArray().put(new JSONObject().put("pcode", code).put("title", product.getString("prod_title"))));
			if (storeInfo != null) {
				JSONArray infos = new JSONArray();
				for (int j = 0; j < storeInfo.length(); j++) {
					JSONObject info = new JSONObject(storeInfo.getJSONObject(j).toString());
					info.put("status", owned ? "active" : "inactive");
					info.put("purchase_url", "purchase/app_id/" + data.getString("app_id") + "/prod_id/" + info.getString("store_prod_id"));
					infos.put(info);
				}
				item.put("store_info", infos);
			}
			list.put(item);
		}
		return ok().put("share_status", data.optBoolean("share_status", true))
				.put("library_levels", data.optInt("library_levels", 2))
				.put("subscriptions", list);
	}

	private boolean owns(JSONObject account, JSONObject product) throws JSONException {
		if (account == null) return false;
		String code = product.getString("prod_code");
		JSONArray owned = account.optJSONArray("products");
		for (int i = 0; owned != null && i < owned.length(); i++) if (code.equals(owned.getString(i))) return true;
		JSONArray storeInfo = product.optJSONArray("store_info");
		for (int i = 0; storeInfo != null && i < storeInfo.length(); i++) {
			if (getPurchases(account.getString("user")).contains(storeInfo.getJSONObject(i).getString("store_prod_id"))) return true;
		}
		return false;
	}

	private JSONObject issuesOf(String code, String session) throws JSONException {
		JSONObject product = issues.product(code);
		if (product == null) return error(8, "no such product");
		String device = devices.containsKey(session) ? devices.get(session) : devices.get("");
		JSONArray list = new JSONArray();
		JSONArray productIssues = product.getJSONArray("issues");
		for (int i = 0; i < productIssues.length(); i++) list.put(issues.describe(product, productIssues.getJSONObject(i), i, device));
		return ok().put("prod_code", code).put("prod_title", product.getString("prod_title"))
				.put("issues_count", list.length()).put("issues", list).put("last_issue", list.get(0));
	}

	private JSONObject checkHash(String sku, String hash) throws JSONException {
		JSONObject issue = issues.find(sku);
		if (issue == null) return error(8, "no such issue");
		if (issues.hash(issue).equals(hash)) return ok();
		return ok().put("download_url", "pdf/sku/" + sku).put("cover_url", "cover/prod/" + issues.productOf(sku) + "/issue/" + sku)
				.put("hash", issues.hash(issue)).put("download_size", String.valueOf(issues.pdfSize(issue)));
	}

	private JSONObject manageDevice(String base64) throws JSONException {
		JSONObject device = new JSONObject(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
		if (!device.has("key") || !device.has("action")) return error(100, "incomplete device data");
		deviceActions.add(device);
		return ok().put("key", device.getString("key"));
	}

	private JSONObject purchase(String user, String productId, String receipt) throws JSONException {
		if (user == null || user.isEmpty() || account(user) == null) return error(18, "no user");
		JSONObject json = new JSONObject(new String(Base64.getDecoder().decode(receipt.replace(' ', '+')), StandardCharsets.UTF_8));
		if (!json.optString("productId").equals(productId)) return error(100, "receipt of another product");
		purchases.computeIfAbsent(user, u -> Collections.synchronizedList(new ArrayList<String>())).add(productId);
		return ok().put("user", user);
	}

	private JSONObject register(String email) throws JSONException {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(100, "invalid e-mail");
		if (account(email) != null || registrations.contains(email)) return error(100, "already registered");
		registrations.add(email);
		return ok();
	}

	private JSONObject account(String user) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; user != null && i < users.length(); i++) {
			if (users.getJSONObject(i).getString("user").equals(user)) return users.getJSONObject(i);
		}
		return null;
	}

	// Helpers

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("err_code", 0);
	}

	private static JSONObject error(int code, String descr) throws JSONException {
		return new JSONObject().put("err_code", code).put("err_descr", descr);
	}

	private static Map<String, String> query(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// one call a connection: the JDK's https server can stall a kept-alive connection
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
