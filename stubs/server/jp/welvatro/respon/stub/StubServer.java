package jp.welvatro.respon.stub;

/*
 * Stub server: a small working replacement of the app maker's server (login/app server, MIAS mail server, status
 * server, attend server), written only from the app's client code (ResponNetwork, HttpTask and the reply readers).
 * State lives in memory (StubState: accounts, mail registrations, courses, cards, news); every reply is computed
 * from it. HTTPS on 127.0.0.1:443 (app, login, MIAS, status, GP host names) and 127.0.0.2:443 (attend host:
 * REST, and the results player's WSS in PlayerSocket), both served by okhttp's MockWebServer with one Dispatcher holding the routing, and one
 * self-signed certificate for all host names (stubs/stub-keystore.p12, password "changeit"). The JVM resolves the
 * names through stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate through -Djavax.net.ssl.trustStore.
 *
 * Rules from the client: only HTTP 200 is success; no Content-Encoding header is ever sent (the client reads it as
 * the charset); success replies carry "status":"ok", errors {"status":"<code>","error":"<text>"}.
 */

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StubServer {

	/** Login / app server host name typed on the server URL screen. */
	public static final String APP_HOST = "app.respon.test";
	/** The open edition's server (SharedData.OPENMANABA_SERVERNAME): app_info says trialmanaba "1". */
	public static final String OPEN_HOST = "go.service.example";
	/** Attend server host (REST + WSS); app_info.attendserver is "https://" + ATTEND_HOST. */
	public static final String ATTEND_HOST = "attend.respon.test";
	static final int PORT = 443;
	static final long BIND_WAIT_MS = 60_000;

	/**
	 * Key under which the running server leaves a stopper in the system properties. Robolectric may load this
	 * class once per sandbox class loader; a Runnable (a JDK type) can be called from any of them, so a second
	 * copy stops the first before it binds port 443.
	 */
	private static final String STOPPER_KEY = "jp.welvatro.respon.stub.StubServer.stopper";

	private static StubState state = new StubState();
	private static MockWebServer appServer;
	private static MockWebServer attendServer;
	private static Runnable stopper;
	/** MockWebServer logs every request at INFO; kept here so the level set on it stays. */
	private static final Logger MWS_LOG = Logger.getLogger(MockWebServer.class.getName());

	/** Guards the state reference; not the class lock, which start/stop hold while listeners shut down. */
	private static final Object LOCK = new Object();

	private static final Map<String, Handler> EXACT = new LinkedHashMap<>();
	private static final Map<String, Handler> PREFIX = new LinkedHashMap<>();

	static {
		MiasApi.register();
		AppApi.register();
		RestApi.register();
		GpApi.register();
		DocApi.register();
		ProfileApi.register();
		ChatApi.register();
	}

	private StubServer() {
	}

	/** One endpoint. */
	interface Handler {
		Resp handle(Req req) throws Exception;
	}

	/** Routes a path exactly (e.g. "/app/app_info"). */
	static void route(String path, Handler h) {
		EXACT.put(path, h);
	}

	/** Routes every path that starts with the prefix (e.g. "/app/app_newcardi_"); the longest prefix wins. */
	static void routePrefix(String prefix, Handler h) {
		PREFIX.put(prefix, h);
	}

	/** The server's state, for tests that need to set up what only the real server's back office would. */
	public static StubState state() {
		synchronized (LOCK) {
			return state;
		}
	}

	/** Starts both listeners; does nothing when already running. */
	public static synchronized void start() {
		if (appServer != null) {
			return;
		}
		Properties sys = System.getProperties();
		Object other = sys.get(STOPPER_KEY);
		if (other instanceof Runnable) {
			((Runnable) other).run();
		}
		MWS_LOG.setLevel(Level.WARNING);
		try {
			SSLContext ssl = sslContext();
			Dispatcher dispatcher = new Dispatcher() {
				@Override
				public MockResponse dispatch(RecordedRequest request) {
					return StubServer.dispatch(request);
				}
			};
			appServer = newServer(ssl, dispatcher, APP_HOST);
			attendServer = newServer(ssl, dispatcher, ATTEND_HOST);
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("stub server did not start: " + e, e);
		}
		stopper = StubServer::stop;
		sys.put(STOPPER_KEY, stopper);
	}

	/** Stops both listeners and forgets all state; does nothing when not running. */
	public static synchronized void stop() {
		for (MockWebServer s : new MockWebServer[] { appServer, attendServer }) {
			if (s != null) {
				try {
					s.shutdown();
				} catch (Exception e) {
					// already closed
				}
			}
		}
		appServer = null;
		attendServer = null;
		synchronized (LOCK) {
			state = new StubState();
		}
		if (stopper != null) {
			System.getProperties().remove(STOPPER_KEY, stopper);
			stopper = null;
		}
	}

	/** Binds where the hosts file points the host name, so a private hosts file can move the stub elsewhere. */
	private static MockWebServer newServer(SSLContext ssl, Dispatcher dispatcher, String host) throws Exception {
		// Port 443 is machine-wide: another JVM running the stub (a parallel test run) holds it until it stops,
		// so wait a while for it instead of failing at once. A MockWebServer can be started only once.
		long giveUp = System.currentTimeMillis() + BIND_WAIT_MS;
		while (true) {
			MockWebServer s = new MockWebServer();
			s.useHttps(ssl.getSocketFactory(), false);
			s.setProtocolNegotiationEnabled(false);
			s.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
			s.setDispatcher(dispatcher);
			try {
				s.start(InetAddress.getByName(host), PORT);
				return s;
			} catch (java.net.BindException e) {
				s.shutdown();
				if (System.currentTimeMillis() > giveUp) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	private static SSLContext sslContext() throws Exception {
		// The keystore is also the JVM's trust store (-Djavax.net.ssl.trustStore); stub.keystore overrides.
		String file = System.getProperty("stub.keystore", System.getProperty("javax.net.ssl.trustStore", "stubs/stub-keystore.p12"));
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		// The first provider's TLS: inside Robolectric that is Conscrypt, which it installs in front of SunJSSE
		// (SunJSSE then fails to set up its EC groups through Conscrypt).
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static MockResponse dispatch(RecordedRequest request) {
		if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
			return PlayerSocket.upgrade(request);
		}
		Resp resp;
		try {
			Req req = Req.of(request);
			Handler h = EXACT.get(req.path);
			if (h == null) {
				String best = null;
				for (String p : PREFIX.keySet()) {
					if (req.path.startsWith(p) && (best == null || p.length() > best.length())) {
						best = p;
					}
				}
				h = best == null ? null : PREFIX.get(best);
			}
			if (h == null) {
				resp = new Resp(404, "text/plain; charset=UTF-8", "not found");
			} else {
				// Handlers and the public setup methods of StubState lock the same state object.
				synchronized (state()) {
					resp = h.handle(req);
				}
			}
		} catch (Exception e) {
			resp = new Resp(500, "text/plain; charset=UTF-8", "server error: " + e);
		}
		return resp.toMockResponse();
	}

	/** A parsed request: path without query, query and form parameters, cookies. */
	static final class Req {
		String method;
		String host;
		String path;
		final Map<String, String> query = new LinkedHashMap<>();
		final Map<String, String> form = new LinkedHashMap<>();
		final Map<String, String> cookies = new LinkedHashMap<>();
		RecordedRequest raw;

		static Req of(RecordedRequest r) {
			Req q = new Req();
			q.raw = r;
			q.method = r.getMethod();
			String host = r.getHeader("Host");
			q.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String target = r.getPath() == null ? "/" : r.getPath();
			String qs = null;
			int qm = target.indexOf('?');
			if (qm >= 0) {
				qs = target.substring(qm + 1);
				target = target.substring(0, qm);
			}
			q.path = target;
			parseForm(qs, q.query);
			String ct = r.getHeader("Content-Type");
			if (ct != null && ct.toLowerCase().contains("application/x-www-form-urlencoded")) {
				parseForm(r.getBody().readUtf8(), q.form);
			}
			String cookie = r.getHeader("Cookie");
			if (cookie != null) {
				for (String part : cookie.split(";")) {
					int eq = part.indexOf('=');
					if (eq > 0) {
						q.cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
					}
				}
			}
			return q;
		}

		private static void parseForm(String s, Map<String, String> into) {
			if (s == null || s.isEmpty()) {
				return;
			}
			for (String pair : s.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		/** Form parameter, else query parameter. */
		String param(String name) {
			String v = form.get(name);
			return v != null ? v : query.get(name);
		}
	}

	/** A reply: always sent without Content-Encoding. */
	static final class Resp {
		final int code;
		final String contentType;
		final String body;
		final List<String> setCookies = new ArrayList<>();
		/** A binary body (e.g. an image) sent instead of body when set. */
		byte[] bytes;

		Resp(int code, String contentType, String body) {
			this.code = code;
			this.contentType = contentType;
			this.body = body;
		}

		static Resp json(Object value) {
			return new Resp(200, "application/json; charset=UTF-8", Json.write(value));
		}

		static Resp ok(Object... kv) {
			Map<String, Object> m = Json.obj("status", "ok");
			m.putAll(Json.obj(kv));
			return json(m);
		}

		/** {"status":code,"error":text, extra...} with HTTP 200, as the client reads errors. */
		static Resp error(String code, String text, Object... kv) {
			Map<String, Object> m = Json.obj("status", code, "error", text);
			m.putAll(Json.obj(kv));
			return json(m);
		}

		static Resp bytes(String contentType, byte[] data) {
			Resp r = new Resp(200, contentType, "");
			r.bytes = data;
			return r;
		}

		static Resp html(String body) {
			return new Resp(200, "text/html; charset=UTF-8", body);
		}

		Resp cookie(String setCookie) {
			setCookies.add(setCookie);
			return this;
		}

		MockResponse toMockResponse() {
			MockResponse m = new MockResponse().setResponseCode(code);
			m.setHeader("Content-Type", contentType);
			m.setHeader("Cache-Control", "no-store");
			for (String c : setCookies) {
				m.addHeader("Set-Cookie", c);
			}
			if (bytes != null) {
				m.setBody(new okio.Buffer().write(bytes));
			} else {
				m.setBody(body);
			}
			return m;
		}
	}
}
