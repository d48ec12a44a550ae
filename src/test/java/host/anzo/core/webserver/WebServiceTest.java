/*
 * Starts one web service for the whole class and drives it over real HTTP and WebSocket
 * connections with the JDK client. It covers the echo routes, static files, real-IP resolution,
 * the request limiter, locks, metrics and reCAPTCHA. The static config fields are set in
 * startServer before the first getInstance, which builds the server from them. All tests share
 * that server and its limiter state, so the limiter test uses addresses no other test sends.
 */
package host.anzo.core.webserver;

import host.anzo.commons.concurrent.CloseableReentrantLock;
import host.anzo.commons.model.enums.ERestrictionType;
import host.anzo.core.config.WebServerConfig;
import host.anzo.core.service.FirewallService;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class WebServiceTest {

	@TempDir
	static Path staticFolder;
	/**
	 * One client serves every test, and the WebSocket exchanges are built from it too.
	 */
	static final HttpClient client = HttpClient.newHttpClient();
	static String base;

	@BeforeAll
	static void startServer() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			WebServerConfig.PORT = socket.getLocalPort();
		}
		base = "http://127.0.0.1:" + WebServerConfig.PORT;
		Files.writeString(staticFolder.resolve("hello.txt"), "static hello");
		// Static files are served from this temporary folder, which is why /hello.txt answers with
		// the text written just above.
		WebServerConfig.DATA_PATH = staticFolder.toString();
		WebServerConfig.ENABLE_SOCKETS = true;
		WebServerConfig.ENABLE_REQUEST_LIMITER = true;
		// This allows at most five requests a second per address, and
		// requestLimiterBansPastTheLimit sends a sixth to see the refusal.
		WebServerConfig.MAX_REQUESTS_PER_SECOND = 5;
		WebService.getInstance();
	}

	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		// Headers come as name, value pairs, and headers() is skipped when none are given.
		return send(headers.length > 0 ? request.headers(headers) : request);
	}

	@Test
	void webAreaAnswersJsonPagesAndStaticFiles() throws Exception {
		HttpResponse<String> json = get("/echo/json");
		assertEquals(201, json.statusCode());
		// formatted() with no arguments turns each %n into the platform line separator, which
		// matches the pretty-printed JSON the route writes.
		assertEquals("{%n  \"status\" : \"ok\",%n  \"count\" : 3%n}".formatted(), json.body());
		assertTrue(json.headers().firstValue("Content-Type").orElseThrow().startsWith("application/json"));

		String payload = "{\"name\":\"Neo\",\"level\":7}";
		assertEquals("{%n  \"name\" : \"Neo\",%n  \"level\" : 7%n}".formatted(), send(HttpRequest.newBuilder(URI.create(base + "/echo/payload")).POST(HttpRequest.BodyPublishers.ofString(payload))).body());

		assertTrue(get("/echo/page?name=Trinity").body().contains("<p>Hello, Trinity</p>"));
		assertEquals("static hello", get("/hello.txt").body());
	}

	@Test
	void redirects() throws Exception {
		HttpResponse<String> error = get("/echo/error");
		assertEquals(302, error.statusCode());
		// error() redirects to the error page with the title and text as query parameters.
		assertTrue(error.headers().firstValue("Location").orElseThrow().endsWith("/ErrorPage?title=Oops&text=Broken"));
		assertTrue(get("/echo/maintenance").headers().firstValue("Location").orElseThrow().endsWith("/Maintenance"));
		HttpResponse<String> keepAlive = get("/echo/keepalive");
		assertEquals(301, keepAlive.statusCode());
		assertTrue(keepAlive.headers().firstValue("Location").orElseThrow().endsWith("/elsewhere"));
	}

	@Test
	void multipartUpload() throws Exception {
		String body = """
				--XyZ\r
				Content-Disposition: form-data; name="title"\r
				\r
				hello\r
				--XyZ\r
				Content-Disposition: form-data; name="file"; filename="a.txt"\r
				Content-Type: text/plain\r
				\r
				file body\r
				--XyZ--\r
				""";
		HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(base + "/echo/upload"))
				.header("Content-Type", "multipart/form-data; boundary=XyZ").POST(HttpRequest.BodyPublishers.ofString(body)));
		assertEquals("title=hello;file=a.txt:file body", response.body());
	}

	@Test
	void realIpAndAdministrator() throws Exception {
		// From loopback, CF-Connecting-IP alone is ignored and the loopback peer is treated as
		// administrator.
		assertEquals("127.0.0.1 admin=true", get("/echo/ip", "CF-Connecting-IP", "203.0.113.9").body(), "the header counts only from Cloudflare");
		assertEquals("203.0.113.9 admin=false", get("/echo/ip", "X-Forwarded-For", "104.16.1.1", "CF-Connecting-IP", "203.0.113.9").body());
		assertEquals("8.8.8.8 admin=false", get("/echo/ip", "X-Forwarded-For", "8.8.8.8", "CF-Connecting-IP", "203.0.113.9").body());
	}

	@Test
	void webSocketAreaSeesTheRealIp() throws Exception {
		assertEquals("127.0.0.1 ping", exchange(client.newWebSocketBuilder()));
		// The header name differs in case from the one in realIpAndAdministrator and still
		// supplies the client address.
		assertEquals("203.0.113.9 ping", exchange(client.newWebSocketBuilder().header("Cf-Connecting-Ip", "203.0.113.9")), "a local peer is a tunnel");
	}

	/**
	 * Connects to /echo/socket, sends ping and returns the first text frame received, waiting at
	 * most five seconds each for the connection and for the answer.
	 */
	private static String exchange(WebSocket.Builder builder) throws Exception {
		CompletableFuture<String> answer = new CompletableFuture<>();
		WebSocket socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + WebServerConfig.PORT + "/echo/socket"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				answer.complete(data.toString());
				// Returning null tells the JDK WebSocket that the data can be released at once.
				return null;
			}
		}).get(5, TimeUnit.SECONDS);
		socket.sendText("ping", true);
		String result = answer.get(5, TimeUnit.SECONDS);
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
		return result;
	}

	@Test
	void requestLimiterBansPastTheLimit() throws Exception {
		// This sleeps to the start of the next whole second so the six requests fall close
		// together; at 12.300 s, for example, it sleeps 700 ms.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		for (int i = 0; i < 5; i++)
			assertEquals("allowed", get("/echo/limited", "X-Forwarded-For", "192.0.2.44").body());
		assertEquals("refused", get("/echo/limited", "X-Forwarded-For", "192.0.2.44").body());
		// Counting is per address, so a different address is still allowed.
		assertEquals("allowed", get("/echo/limited", "X-Forwarded-For", "192.0.2.45").body());
		Thread.sleep(1000);
		// After the second has passed, the address is still refused.
		assertEquals("refused", get("/echo/limited", "X-Forwarded-For", "192.0.2.44").body(), "a ban lasts");
		// Under the FirewallService class key the same address is allowed, because the ban was
		// recorded under the web service's own key.
		assertTrue(FirewallService.getInstance().isAllowedAddress(FirewallService.class, "192.0.2.44", 1, 2, 5, ERestrictionType.BAN), "bans are per service");
	}

	@Test
	void locksMetricsAndReCaptcha() throws Exception {
		WebService web = WebService.getInstance();
		CloseableReentrantLock lock = web.getLock(7);
		// getLock gives the same lock back for the same number and a different lock for another
		// number.
		assertSame(lock, web.getLock(7));
		assertNotSame(lock, web.getLock(8));
		try (CloseableReentrantLock held = lock.open()) {
			assertTrue(held.isHeldByCurrentThread());
		}
		// Closing the try-with-resources released the lock, so no thread holds it now.
		assertFalse(lock.isLocked());

		web.onRequest(false);
		// A single unauthenticated request shows up in the first metric's data.
		assertTrue(web.getMetric().getFirst().getData().contains("non-authentificated"));

		// With reCAPTCHA off, the widget is a bare div pair and the answer check returns null.
		assertEquals("<div><div/>", web.createReCaptcha());
		assertNull(web.checkReCaptchaAnswer("127.0.0.1", "answer"));
		WebServerConfig.RECAPTCHA_ENABLE = true;
		WebServerConfig.RECAPTCHA_PUBLIC_KEY = "site-key";
		// The verify service is out of reach: a proxy on a closed local port refuses at once.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "1");
		try {
			// Once enabled, the widget carries the public key as data-sitekey.
			assertTrue(web.createReCaptcha().contains("data-sitekey=\"site-key\""));
			// The verify call cannot pass the refusing proxy, and the check reports failure
			// instead of throwing.
			assertFalse(web.checkReCaptchaAnswer("127.0.0.1", "answer").isSuccess());
		} finally {
			// This restores the shared static config and the proxy properties so later tests in
			// the same JVM see the defaults.
			WebServerConfig.RECAPTCHA_ENABLE = false;
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}
}
