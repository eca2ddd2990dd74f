/*
 * Stand-in server for the tests, on 127.0.0.1 at a free port (the JDK's com.sun.net.httpserver).
 * It stands in for the services the SDK talks to, which can't be had here:
 * - sign-in, a plain stand-in: oauth2/sso, oauth2/authorize, oauth2/accesstoken;
 * - the graph API, a small working replacement that keeps users, friendships, fans, posts,
 *   invites, friend requests and photos in memory: me/*, user/info, social/*, photo/upload;
 * - payments (billing), a plain stand-in: /requestform/n, /deposit/t, /history and test/gendata;
 *   a bill answers unpaid until a test's own call credits the wallet;
 * - the usage hits collector: mzt/h.
 * Answers take the SDK's shape {"error_code":0,"data":...} or a nonzero error_code with
 * error_type and error_message.
 */
package standin;

import com.android.zing.multipart.MultipartEntity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {

	public static final String SIGN_ON_PACKAGE = "com.example.signon";
	/** The user at the sign-in page, who signs in to the web dialog. */
	private static final int SIGNED_IN_UID = 1;

	/** Base URL, ending with a slash. */
	public final String url;
	/** What the SDK wrote, by endpoint (social/post, photo/upload, mzt/h ...), in arrival order. */
	private final Map<String, List<Map<String, String>>> saved = new HashMap<>();
	/** How many requests it has answered. */
	public volatile int requests = 0;
	/** The user cancels the bills he is shown. */
	public boolean userCancels = false;

	private final Map<String, String> clients = new HashMap<>();
	private final Map<Integer, JSONObject> users = new TreeMap<>();
	private final Set<String> friendships = new HashSet<>();
	private final Map<String, Set<Integer>> fans = new HashMap<>();
	private final Map<Integer, String> sessions = new HashMap<>();
	private final Map<String, Integer> codes = new HashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<Integer, Integer> wallets = new HashMap<>();
	private final Map<String, Integer> bills = new HashMap<>();
	private int serial = 0;

	public StandInServer(String clientId, String clientSecret) throws IOException {
		clients.put(clientId, clientSecret);
		addUser(1, "An", "male", 25);
		addUser(2, "Binh", "female", 31);
		addUser(3, "Chi", "female", 19);
		friendships.add("1,2");
		friendships.add("2,1");
		friendships.add("1,3");
		friendships.add("3,1");
		fans.put("music", new HashSet<>(Collections.singleton(1)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** A session of the sign-on app for this user, as the app would hand it back. */
	public synchronized String openSession(int uid) {
		String session = "session-" + (++serial);
		sessions.put(uid, session);
		return session;
	}

	/** An access token for this user, as a finished login would give. */
	public synchronized String tokenFor(int uid) {
		String token = "token-" + uid + "-" + (++serial);
		// Tokens are never removed or timed here, so each one stays valid as long as this server
		// runs, despite the 3600-second expires value the login answers report; the -13 expired
		// answer comes only for a token this server never issued.
		tokens.put(token, uid);
		return token;
	}

	public synchronized void credit(int uid, int amount) {
		wallets.put(uid, balance(uid) + amount);
	}

	public synchronized int balance(int uid) {
		return wallets.containsKey(uid) ? wallets.get(uid) : 0;
	}

	public synchronized List<Map<String, String>> saved(String endpoint) {
		return saved.containsKey(endpoint) ? saved.get(endpoint) : new ArrayList<Map<String, String>>();
	}

	private void addUser(int uid, String name, String gender, int age) {
		try {
			users.put(uid, new JSONObject().put("uId", uid).put("name", name).put("gender", gender).put("age", age)
					.put("profileURL", "http://127.0.0.1/u/" + uid));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests++;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String path = exchange.getRequestURI().getPath().substring(1);
			Map<String, String> params = type.startsWith("multipart/") ? multipart(body)
					: form(new String(body, StandardCharsets.ISO_8859_1), charset(type));
			params.putAll(form(exchange.getRequestURI().getRawQuery(), "UTF-8"));
			Object answer;
			synchronized (this) {
				answer = answer(path.replaceAll("/@.*$", ""), params);
			}
			if (answer instanceof String && ((String) answer).contains("://")) {
				exchange.getResponseHeaders().set("Location", (String) answer);
				exchange.sendResponseHeaders(302, -1);
			} else {
				JSONObject json = answer instanceof Failure ? ((Failure) answer).json
						: new JSONObject().put("error_code", 0).put("data", answer);
				byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private Object answer(String path, Map<String, String> p) throws Exception {
		String state = URLEncoder.encode(String.valueOf(p.get("state")), "UTF-8");
		switch (path) {
		case "oauth2/authorize":
			if (!clients.containsKey(p.get("client_id"))) {
				return "zmconnect://success?error=unknown_client&state=" + state;
			}
			return "zmconnect://success?code=" + issue(codes, "code-", SIGNED_IN_UID) + "&state=" + state;
		case "oauth2/accesstoken":
			if (!knownClient(p)) {
				return fail(-4, "unknown application");
			}
			if (!codes.containsKey(p.get("code"))) {
				return fail(-1, "authorization code invalid");
			}
			// The code stays in codes after this exchange, so the same code can be redeemed for a
			// token any number of times, unlike OAuth 2.0, which requires an authorization code to
			// be used only once and refused after that.
			return new JSONObject().put("access_token", tokenFor(codes.get(p.get("code")))).put("expires", 3600);
		case "oauth2/sso":
			if ("request_sso".equals(p.get("action"))) {
				return new JSONObject().put("zme_sso_check", SIGN_ON_PACKAGE).put("zme_sso_check_f", String.valueOf(clients.containsKey(p.get("client_id"))))
						.put("logoURL", url + "logo.png").put("appTitle", "Demo");
			}
			String[] sso = String.valueOf(p.get("sso_token")).split("\\|");
			int uid = sso.length == 2 && sso[0].matches("\\d+") ? Integer.parseInt(sso[0]) : 0;
			if (!knownClient(p) || !sso[sso.length - 1].equals(sessions.get(uid))) {
				return fail(-5, "sign-on session refused");
			}
			return new JSONObject().put("access_token", tokenFor(uid)).put("expires", 3600)
					.put("code", issue(codes, "code-", uid));
		case "requestform/n":
			return bill(p, state);
		case "deposit/t":
			return "zmcredits://deposit";
		case "history":
			return "zmcredits://history";
		case "mzt/h":
			if (!String.valueOf(p.remove("sig")).equals(md5(joinSorted(p) + p.get("appname")))) {
				return fail(-1, "wrong sig");
			}
			save(path, p);
			return true;
		}
		Integer me = tokens.get(p.get("access_token"));
		if (me == null) {
			return fail(-13, "access token expired");
		}
		switch (path) {
		case "me/info":
			return info(me, p.get("fields"));
		case "user/info":
			JSONArray infos = new JSONArray();
			for (String uid : p.get("uids").split(",")) {
				if (users.containsKey(Integer.valueOf(uid))) {
					infos.put(info(Integer.valueOf(uid), p.get("fields")));
				}
			}
			return infos;
		case "me/friends":
			JSONArray friends = new JSONArray();
			for (int uid : users.keySet()) {
				if (friendships.contains(me + "," + uid)) {
					friends.put(info(uid, "uId,name"));
				}
			}
			return friends;
		case "me/isfanof":
			return fans.containsKey(p.get("profile")) && fans.get(p.get("profile")).contains(me);
		case "social/isfriends":
			JSONObject answer = new JSONObject();
			for (String uid : p.get("userIds").split(",")) {
				answer.put(uid, friendships.contains(me + "," + uid));
			}
			return answer;
		case "social/addfriendrequest":
			if (!users.containsKey(Integer.valueOf(p.get("uidTo")))) {
				return fail(-100, "no such user");
			}
		case "social/invite":
		case "social/invitewithpics":
		case "social/share":
		case "social/post":
		case "social/postwithpics":
		case "photo/upload":
			p.put("uid", String.valueOf(me));
			return new JSONObject().put("id", save(path, p)).put("state", p.get("state"));
		case "test/gendata":
			return new JSONObject().put("data", issue(bills, "bill-", Integer.parseInt(p.get("amount"))));
		}
		return fail(-404, "no such endpoint: " + path);
	}

	private String bill(Map<String, String> p, String state) {
		Integer uid = tokens.get(p.get("access_token"));
		Integer amount = bills.get(p.get("data"));
		String ret;
		if (uid == null) {
			ret = "-4";
		} else if (amount == null) {
			ret = "-2";
		} else if (userCancels) {
			ret = "-1";
		} else if (balance(uid) < amount) {
			ret = "-3";
		} else {
			wallets.put(uid, balance(uid) - amount);
			bills.remove(p.get("data"));
			return "zmcredits://success?state=" + state + "#" + (++serial);
		}
		return "zmcredits://failed?state=" + state + "#" + ret;
	}

	private JSONObject info(int uid, String fields) throws Exception {
		JSONObject user = users.get(uid);
		JSONObject answer = new JSONObject();
		for (String field : String.valueOf(fields).split(",")) {
			if (user.has(field.trim())) {
				answer.put(field.trim(), user.get(field.trim()));
			}
		}
		return answer;
	}

	private boolean knownClient(Map<String, String> p) {
		return p.get("client_secret") != null && p.get("client_secret").equals(clients.get(p.get("client_id")));
	}

	private String issue(Map<String, Integer> issued, String prefix, int value) {
		String key = prefix + (++serial);
		issued.put(key, value);
		return key;
	}

	private int save(String endpoint, Map<String, String> p) {
		if (!saved.containsKey(endpoint)) {
			saved.put(endpoint, new ArrayList<Map<String, String>>());
		}
		saved.get(endpoint).add(p);
		return saved.get(endpoint).size();
	}

	private static Failure fail(int code, String message) throws Exception {
		return new Failure(new JSONObject().put("error_code", code).put("error_type", "standin")
				.put("error_message", message));
	}

	private static final class Failure {
		final JSONObject json;

		Failure(JSONObject json) {
			this.json = json;
		}
	}

	private static String charset(String contentType) {
		int at = contentType.indexOf("charset=");
		return at < 0 ? "UTF-8" : contentType.substring(at + 8).trim();
	}

	private static Map<String, String> form(String text, String charset) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "");
		}
		return params;
	}

	/** Parameter parts by name; a file part gives its file name, size and content type instead. */
	private static Map<String, String> multipart(byte[] body) {
		Map<String, String> params = new HashMap<>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + MultipartEntity.BOUNDARY)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=\"")) {
				params.put("filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
				params.put("size", String.valueOf(content.length()));
				params.put("contentType", head.replaceAll("(?s).*Content-Type: (\\S*).*", "$1"));
			} else {
				params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** The key-sorted key=value pairs, joined with no separator, as the SDK signs them. */
	public static String joinSorted(Map<String, String> params) {
		StringBuilder joined = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			joined.append(e.getKey()).append('=').append(e.getValue());
		}
		return joined.toString();
	}

	public static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}
}
