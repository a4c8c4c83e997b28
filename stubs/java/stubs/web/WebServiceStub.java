/*
 * Stand-in for the app's web service, which this build cannot reach: the two holiday lists
 * (http://smartagenda.cityvox.com/jours-feries and /vacances-scolaires), the signed JSON endpoint
 * (http://wsc.cityvox.fr/guide_marseille/WebServiceJSON: weather, city events, city moods, films)
 * and the photos those answers point to. It is a small local HTTP server on 127.0.0.1 port 80;
 * the JVM reaches it under the real host names through the hosts file stubs/hosts
 * (-Djdk.net.hosts.file=stubs/hosts). The answers are computed by WebServiceData from the files
 * in stubs/data/web/.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The server and its switches. All public methods are static and thread-safe.
 * <p>
 * Under Robolectric each sandbox loads its own copy of this class; so that there is only one
 * server, one failing switch and one set of counters per JVM, a copy not loaded by the system
 * class loader forwards every public call to the system class loader's copy when it can load
 * one.
 */
public final class WebServiceStub {

	/** System property holding the partner key requests are signed with (no default). */
	public static final String KEY_PROPERTY = "stubs.web.key";
	/** System property overriding the data directory (default stubs/data/web). */
	public static final String DATA_PROPERTY = "stubs.web.data";

	public static final String PATH_HOLIDAYS = "/jours-feries";
	public static final String PATH_SCHOOL_HOLIDAYS = "/vacances-scolaires";
	public static final String PATH_JSON = "/guide_marseille/WebServiceJSON";
	public static final String PATH_PHOTOS = "/photos/";

	static final String METEO = "Meteo/getPrevisionMeteo";
	static final String EVENTS = "EveSmartAgenda/getEves";
	static final String MOODS = "EveSmartAgenda/getEnvies";
	static final String FILMS = "Cinema/getFilms";

	private static final int PORT = 80;
	private static final int PHOTO_SIZE = 64;

	private static HttpServer server;
	private static volatile boolean failing;
	private static volatile boolean noCityEvents;
	private static final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();

	private WebServiceStub() {
	}

	//
	// Public switches
	//

	/** Starts the server on 127.0.0.1:80 unless it already runs in this JVM. */
	public static synchronized void start() {
		if (forward("start", new Class<?>[0]) != LOCAL) {
			return;
		}
		if (server != null) {
			return;
		}
		try {
			InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			HttpServer created = HttpServer.create(new InetSocketAddress(loopback, PORT), 50);
			created.createContext("/", WebServiceStub::handle);
			ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "web-service-stub");
				t.setDaemon(true);
				return t;
			});
			created.setExecutor(executor);
			created.start();
			server = created;
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
		}
	}

	/**
	 * While failing, every request (photos included) is answered HTTP 500 with a plain-text body,
	 * which the app cannot parse as JSON: events, moods and films then take their "not received"
	 * path, weather and holidays are ignored by the app.
	 */
	public static void setFailing(boolean value) {
		if (forward("setFailing", new Class<?>[] { boolean.class }, value) != LOCAL) {
			return;
		}
		failing = value;
	}

	/** While set, EveSmartAgenda/getEves is answered with no events (an empty data list). */
	public static void setNoCityEvents(boolean value) {
		if (forward("setNoCityEvents", new Class<?>[] { boolean.class }, value) != LOCAL) {
			return;
		}
		noCityEvents = value;
	}

	/**
	 * Number of requests received since the start or the last reset, failing or not, for a path
	 * ("/jours-feries", "/vacances-scolaires", "/guide_marseille/WebServiceJSON", "/photos/") or
	 * for a JSON request name ("Meteo/getPrevisionMeteo", "EveSmartAgenda/getEves",
	 * "EveSmartAgenda/getEnvies", "Cinema/getFilms"; counted whether the signature is good or
	 * not).
	 */
	public static int getRequestCount(String pathOrRequest) {
		Object r = forward("getRequestCount", new Class<?>[] { String.class }, pathOrRequest);
		if (r != LOCAL) {
			return (Integer) r;
		}
		AtomicInteger n = counts.get(pathOrRequest);
		return n == null ? 0 : n.get();
	}

	public static void resetRequestCounts() {
		if (forward("resetRequestCounts", new Class<?>[0]) != LOCAL) {
			return;
		}
		counts.clear();
	}

	//
	// One copy per JVM
	//

	private static final Object LOCAL = new Object();

	private static Object forward(String method, Class<?>[] types, Object... args) {
		Class<?> owner;
		try {
			owner = Class.forName(WebServiceStub.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return LOCAL;
		}
		if (owner == WebServiceStub.class) {
			return LOCAL;
		}
		try {
			return owner.getMethod(method, types).invoke(null, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	//
	// HTTP
	//

	private static void count(String key) {
		counts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			count(path.startsWith(PATH_PHOTOS) ? PATH_PHOTOS : path);

			Object decoded = null;
			String requestName = null;
			if (path.equals(PATH_JSON) && query.get("jsonrequest") != null) {
				try {
					decoded = Json.parse(query.get("jsonrequest"));
					requestName = Json.string(firstRequest(decoded).get("request"));
				} catch (RuntimeException e) {
					decoded = null;
				}
				if (requestName != null) {
					count(requestName);
				}
			}

			if (failing) {
				send(exchange, 500, "text/plain; charset=UTF-8", "Service unavailable".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(PATH_HOLIDAYS)) {
				sendJson(exchange, 200, WebServiceData.holidays());
			} else if (path.equals(PATH_SCHOOL_HOLIDAYS)) {
				sendJson(exchange, 200, WebServiceData.schoolHolidays());
			} else if (path.equals(PATH_JSON)) {
				answerSigned(exchange, query, decoded, requestName);
			} else if (path.startsWith(PATH_PHOTOS) && path.endsWith(".png") && path.length() > PATH_PHOTOS.length() + 4) {
				// Sent as plain bytes: the host JVM's URL.getContent() turns image/png into an AWT
				// image source, where Android hands the app the InputStream it decodes.
				send(exchange, 200, "application/octet-stream", png(path.substring(PATH_PHOTOS.length()), PHOTO_SIZE));
			} else {
				send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=UTF-8", ("Stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/**
	 * The signed endpoint. An answer is [{"request": {"answer": {"data": DATA}}}]; a refusal is
	 * [{"request": {"error": {"code", "message"}}}], which has no answer, so the app treats it
	 * as a failure.
	 */
	private static void answerSigned(HttpExchange exchange, Map<String, String> query, Object decoded, String requestName)
			throws IOException {
		String jsonRequest = query.get("jsonrequest");
		if (jsonRequest == null || decoded == null || requestName == null) {
			sendJson(exchange, 400, error("400", "Missing or malformed jsonrequest"));
			return;
		}
		String key = System.getProperty(KEY_PROPERTY);
		String signature = query.get("signature");
		if (key == null || signature == null || !sha1Hex(key + jsonRequest).equals(signature)) {
			sendJson(exchange, 403, error("403", "Invalid signature"));
			return;
		}
		Map<String, Object> params = Json.map(firstRequest(decoded).get("params"));
		Object data;
		boolean noResult = false;
		switch (requestName) {
		case METEO:
			data = WebServiceData.weather(Json.string(params.get("idVil")));
			break;
		case EVENTS:
			data = WebServiceData.events(noCityEvents ? 0 : Json.integer(params.get("limit"), 25));
			break;
		case MOODS:
			data = WebServiceData.moods(Json.integer(params.get("limit"), 25));
			break;
		case FILMS:
			data = WebServiceData.films(Json.string(params.get("idVil")), Json.string(params.get("rayon")),
					Json.string(params.get("wgsLat")), Json.string(params.get("wgsLon")), Json.integer(params.get("limit"), 25));
			noResult = data == null;
			break;
		default:
			sendJson(exchange, 404, error("404", "Unknown request " + requestName));
			return;
		}
		// "No result" is an answer without data: a JSON null would reach the app as
		// JSONObject.NULL, which it cannot cast.
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (!noResult) {
			answer.put("data", data);
		}
		sendJson(exchange, 200, wrap("answer", answer));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> firstRequest(Object decoded) {
		return Json.map(((List<Object>) decoded).get(0));
	}

	private static Object error(String code, String message) {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("code", code);
		error.put("message", message);
		return wrap("error", error);
	}

	private static Object wrap(String kind, Object content) {
		Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put(kind, content);
		Map<String, Object> main = new LinkedHashMap<String, Object>();
		main.put("request", request);
		List<Object> list = new ArrayList<Object>();
		list.add(main);
		return list;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
		send(exchange, status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String sha1Hex(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	//
	// Photos: a solid square whose colour depends on the name
	//

	static byte[] png(String name, int size) {
		CRC32 crc = new CRC32();
		crc.update(name.getBytes(StandardCharsets.UTF_8));
		long h = crc.getValue();
		byte r = (byte) (40 + (h & 0xff) * 3 / 4);
		byte g = (byte) (40 + ((h >> 8) & 0xff) * 3 / 4);
		byte b = (byte) (40 + ((h >> 16) & 0xff) * 3 / 4);
		try {
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
				byte[] row = new byte[1 + 3 * size]; // filter byte 0, then RGB triples
				for (int x = 0; x < size; x++) {
					row[1 + 3 * x] = r;
					row[2 + 3 * x] = g;
					row[3 + 3 * x] = b;
				}
				for (int y = 0; y < size; y++) {
					z.write(row);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			writeInt(header, size);
			writeInt(header, size);
			header.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB, deflate, no filter, no interlace
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	//
	// JSON: just what the endpoint needs (values are Map, List, String, Number, Boolean, null)
	//

	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json p = new Json(text);
			Object v = p.value();
			p.blank();
			if (p.i != text.length()) {
				throw new IllegalArgumentException("trailing characters at " + p.i);
			}
			return v;
		}

		@SuppressWarnings("unchecked")
		static Map<String, Object> map(Object o) {
			return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
		}

		/** The text of a string or number value, null for anything else. */
		static String string(Object o) {
			if (o instanceof String) {
				return (String) o;
			}
			if (o instanceof Number) {
				double d = ((Number) o).doubleValue();
				return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : o.toString();
			}
			return null;
		}

		static int integer(Object o, int otherwise) {
			String text = string(o);
			try {
				return text == null ? otherwise : (int) Double.parseDouble(text);
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}

		private void blank() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			blank();
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				blank();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					blank();
					String k = str();
					blank();
					expect(':');
					m.put(k, value());
					blank();
					if (s.charAt(i++) == '}') {
						return m;
					}
					if (s.charAt(i - 1) != ',') {
						throw new IllegalArgumentException("expected , or } at " + (i - 1));
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				blank();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					blank();
					if (s.charAt(i++) == ']') {
						return l;
					}
					if (s.charAt(i - 1) != ',') {
						throw new IllegalArgumentException("expected , or ] at " + (i - 1));
					}
				}
			}
			if (c == '"') {
				return str();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			if (start == i) {
				throw new IllegalArgumentException("unexpected " + c + " at " + i);
			}
			return Double.valueOf(s.substring(start, i));
		}

		private void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + i);
			}
			i++;
		}

		private String str() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return b.toString();
				}
				if (c != '\\') {
					b.append(c);
					continue;
				}
				char e = s.charAt(i++);
				switch (e) {
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(e); // " \ /
				}
			}
		}

		/** Writes JSON with every non-ASCII character escaped, so any charset reads it. */
		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(b, v);
			return b.toString();
		}

		private static void write(StringBuilder b, Object v) {
			if (v == null) {
				b.append("null");
			} else if (v instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first) {
						b.append(',');
					}
					first = false;
					write(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					if (!first) {
						b.append(',');
					}
					first = false;
					write(b, o);
				}
				b.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				b.append(v);
			} else {
				String text = v.toString();
				b.append('"');
				for (int k = 0; k < text.length(); k++) {
					char c = text.charAt(k);
					if (c == '"' || c == '\\') {
						b.append('\\').append(c);
					} else if (c < 0x20 || c > 0x7e) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
				b.append('"');
			}
		}
	}
}
