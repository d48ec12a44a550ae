package host.anzo.core.service;

import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;

/**
 * Plain HTTP(S) requests. The JVM's proxy properties (http.proxyHost, https.proxyHost and their
 * ports) are read on each request.
 */
@Slf4j
public class HttpService {

    @Getter(lazy = true)
    private static final HttpService instance = new HttpService();

    private final HttpClient httpClient;

    private HttpService() {
        httpClient = HttpClient.newBuilder()
                .proxy(ProxySelector.getDefault())
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    /**
     * The body as received, or null on any failure or a status other than 2xx.
     */
    @Nullable
    public String httpGet(String url) {
        return send(HttpRequest.newBuilder(URI.create(url)).GET());
    }

    /**
     * Posts formBody as application/x-www-form-urlencoded. The body as received, or null on any
     * failure or a status other than 2xx.
     */
    @Nullable
    public String httpPost(String url, String formBody) {
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formBody)));
    }

    @Nullable
    private String send(HttpRequest.Builder requestBuilder) {
        try {
            HttpResponse<String> response = httpClient.send(requestBuilder.timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 == 2) {
                return response.body();
            }
            log.warn("Request to [{}] answered with status [{}]", response.uri(), response.statusCode());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn("Request failed: {}", e.toString());
        }
        return null;
    }
}
