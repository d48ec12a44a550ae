package host.anzo.core.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import host.anzo.commons.utils.IpUtils;
import host.anzo.commons.utils.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NetworkServicesTest {

    /**
     * The declared length must equal the UTF-8 byte count, and closing the exchange completes the
     * response.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static HttpServer server(com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context receives every path, so the handler itself decides by path.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    @Test
    void cloudflareRanges() {
        CloudflareService cloudflare = CloudflareService.getInstance();
        assertTrue(cloudflare.isCloudflareIP("104.16.1.1"));
        assertTrue(cloudflare.isCloudflareIP("173.245.63.255"));
        // The last address of a range matches and the next address does not; an empty string gives
        // false rather than an exception.
        assertFalse(cloudflare.isCloudflareIP("173.245.64.0"));
        assertTrue(cloudflare.isCloudflareIP("2606:4700::1111"));
        assertTrue(cloudflare.isCloudflareIP("2a06:98c7:ffff::1"));
        assertFalse(cloudflare.isCloudflareIP("2a06:98c8::1"));
        assertFalse(cloudflare.isCloudflareIP("8.8.8.8"));
        assertFalse(cloudflare.isCloudflareIP(""));
    }

    @Test
    void httpGetAndPostOnLoopback() throws Exception {
        HttpServer server = server(exchange -> {
            switch (exchange.getRequestURI().getPath()) {
                case "/text" -> answer(exchange, 200, "body\n");
                case "/form" -> answer(exchange, 200, exchange.getRequestHeaders().getFirst("Content-Type") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                default -> answer(exchange, 404, "missing");
            }
        });
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpService http = HttpService.getInstance();
            // The body comes back untrimmed, trailing newline included.
            assertEquals("body\n", http.httpGet(base + "/text"));
            // The handler echoes the Content-Type header and the body, showing the post is sent
            // form-encoded.
            assertEquals("application/x-www-form-urlencoded a=1&b=2", http.httpPost(base + "/form", "a=1&b=2"));
            // A 404 status and a refused connection on port 1 both give null.
            assertNull(http.httpGet(base + "/other"));
            assertNull(http.httpGet("http://127.0.0.1:1/"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void externalIpThroughTheProxyProperties() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // The stand-in for the plain-http external IP service: it answers the caller's own address.
        HttpServer proxy = server(exchange -> {
            asked.add(exchange.getRequestURI().toString());
            answer(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress());
        });
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyHost", "127.0.0.1");
            // Port 1 has no listener, so every lookup fails and both getExternalIP methods return
            // null.
            System.setProperty("http.proxyPort", "1");
            System.setProperty("https.proxyPort", "1");
            assertNull(IpUtils.getExternalIP(), "nothing answers");
            assertNull(NetworkUtils.getExternalIP());

            // Only the http port moves to the local server while https stays on the dead port, so
            // success here means the lookup went out over plain http.
            System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
            assertEquals("127.0.0.1", IpUtils.getExternalIP());
            // A proxied request carries the absolute URL, which lets the server record the address
            // that was asked for.
            assertTrue(asked.contains("http://ipinfo.io/ip"), asked.toString());
        } finally {
            proxy.stop(0);
            // The properties are cleared so later connections in the JVM go direct.
            for (String property : new String[]{"http.proxyHost", "https.proxyHost", "http.proxyPort", "https.proxyPort"})
                System.clearProperty(property);
        }
    }

    @Test
    void pingLoopback() throws Exception {
        // A result of -1 means the ping failed.
        assertNotEquals(-1, IpUtils.getPing(InetAddress.getByName("127.0.0.1")));
    }
}
