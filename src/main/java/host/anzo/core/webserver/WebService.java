/*
 * Starts an embedded Spark web server, when config enables it, the first time the lazily created
 * singleton is obtained. Construction creates the template engine and the multipart upload parser.
 * It then runs init(), which sets up static files, caching, forwarded-header handling, HTTP/2, the
 * port, web socket areas, TLS with a certificate expiry check and the thread pool. After that
 * init() instantiates every class annotated as a web area and blocks until Spark is ready. Web
 * areas later call back into the singleton for request metrics, the address limiter, per-user
 * locks and captcha checks, and the metrics collector reads the counters through getMetric().
 */
package host.anzo.core.webserver;

import com.google.gson.Gson;

import de.mxro.metrics.jre.Metrics;

import delight.async.properties.PropertyNode;

import org.atteo.classindex.ClassIndex;
import host.anzo.commons.annotations.startup.StartupComponent;
import host.anzo.commons.annotations.webserver.WebArea;
import host.anzo.commons.annotations.webserver.WebSocketsArea;
import host.anzo.commons.concurrent.CloseableReentrantLock;
import host.anzo.commons.emergency.metric.IMetric;
import host.anzo.commons.emergency.metric.Metric;
import host.anzo.commons.emergency.metric.MetricGroupType;
import host.anzo.commons.emergency.metric.MetricResult;
import host.anzo.commons.model.enums.ERestrictionType;
import host.anzo.commons.utils.ConsoleUtils;
import host.anzo.commons.utils.VMUtils;
import host.anzo.core.config.EmergencyConfig;
import host.anzo.core.config.WebServerConfig;
import host.anzo.core.service.FirewallService;
import host.anzo.core.service.HttpService;
import host.anzo.core.webserver.engine.ThymeleafTemplateEngine;
import host.anzo.core.webserver.model.AWebArea;
import host.anzo.core.webserver.model.captcha.ReCaptchaResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.JakartaServletDiskFileUpload;
import org.apache.commons.fileupload2.jakarta.JakartaServletFileUpload;
import org.apache.commons.lang3.StringUtils;

import spark.Spark;

@Slf4j
@Metric
@StartupComponent("AfterStart")
public class WebService implements IMetric {

	/**
	 * Lombok generates a thread-safe lazy getter, so the constructor, and with it the whole server
	 * start, runs on the first getInstance() call.
	 */
	@Getter(lazy = true)
	private static final WebService instance = new WebService();

	/**
	 * Both this and fileUploadServlet stay null when the web server is disabled in config, so they
	 * are usable only when WebServerConfig.ENABLE is set.
	 */
	@Getter
	private ThymeleafTemplateEngine templateEngine;
	@Getter
	private JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> fileUploadServlet;

	/**
	 * Static and shared, holding the two request counters that onRequest records and getMetric
	 * renders.
	 */
	private static final PropertyNode webMetrics = Metrics.create();
	private static final Gson gson = new Gson();

   /**
    * One lock per user number, created on demand and not removed here, so the same user always
    * gets the same lock object.
    */
   private final ConcurrentHashMap<Long, CloseableReentrantLock> lockersMap = new ConcurrentHashMap<>();

	private WebService() {
		ConsoleUtils.printSection("WebService Loading");
		if(WebServerConfig.ENABLE) {
			// These are JVM-wide system properties, so all outgoing HTTP and HTTPS traffic of the
			// process, not only the web server's, goes through the local proxy on port 18888.
			if(WebServerConfig.USE_FIDDLER_PROXY) {
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("https.proxyHost", "127.0.0.1");

				System.setProperty("http.proxyPort", "18888");
				System.setProperty("https.proxyPort", "18888");

				System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
			}

			templateEngine = new ThymeleafTemplateEngine();
			fileUploadServlet = new JakartaServletDiskFileUpload();
			// Assigned before init() so both exist once the routes registered there start serving
			// requests.
			init();
		} else {
			log.info("Embedded webserver disabled due config.");
		}
	}

	private void init() {
		// With a single argument, isNoneEmpty is true only for a non-null, non-empty path.
		if(StringUtils.isNoneEmpty(WebServerConfig.DATA_PATH)) {
			try {
				Files.createDirectories(Paths.get(WebServerConfig.DATA_PATH));
			} catch (IOException e) {
				throw new RuntimeException("Error while creating web root directory.", e);
			}

			// The directory is created first so a missing folder does not break serving, while
			// failing to create it aborts construction with a RuntimeException.
			Spark.staticFiles.externalLocation(WebServerConfig.DATA_PATH);
		} else {
			log.info("Web server static files folder not defined. Ignoring.");
		}

		// Static files get a 600-second cache expiry only when neither the web server nor the VM
		// runs in debug mode.
		if (!WebServerConfig.DEBUG && !VMUtils.DEBUG) {
			Spark.staticFiles.expireTime(600);
		}

		if (WebServerConfig.ALLOW_ONLY_CLOUDFLARE_IPS) {
			Spark.untrustForwardHeaders();
		}

		if (WebServerConfig.ENABLE_HTTP2) {
			Spark.useHTTP2(true);
		}
		// Spark accepts these settings only before its first route or web socket is mapped, which
		// is why they come before the registration loops.
		Spark.port(WebServerConfig.PORT);

		if (WebServerConfig.ENABLE_SOCKETS) {
			// Each class carrying WebSocketsArea, found through the ClassIndex compile-time index,
			// is bound to its annotation's path; Spark needs web sockets mapped before ordinary
			// routes.
			for (Class<?> webSocketAreaClass : ClassIndex.getAnnotated(WebSocketsArea.class)) {
				WebSocketsArea webSocketsAreaAnnotation = webSocketAreaClass.getAnnotation(WebSocketsArea.class);
				Spark.webSocket(webSocketsAreaAnnotation.path(), webSocketAreaClass);
				log.info("Registered [{}] web sockets area at path [{}]", webSocketAreaClass.getSimpleName(), webSocketsAreaAnnotation.path());
			}
		}

		if (WebServerConfig.ENABLE_SSL) {
			try {

				KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				try (FileInputStream jksInputStream = new FileInputStream(WebServerConfig.SSL_STORE_PATH)) {
					keystore.load(jksInputStream, WebServerConfig.SSL_STORE_PASSWORD.toCharArray());

					for (Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements(); ) {
						String aliasName = aliases.nextElement();

						// Each alias is cast to X509Certificate; a failed cast or load error lands
						// in the catch below, which only logs.
						Date certExpiryDate = ((X509Certificate)keystore.getCertificate(aliasName)).getNotAfter();

						long dateDiff = certExpiryDate.getTime() - new Date().getTime();
						// Whole days left, truncated toward zero: 30.9 days gives 30 and a
						// warning, 31.2 gives 31 and an info line, and anything under one day
						// counts as expired.
						long expiresIn = dateDiff / ( TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS) );

						if(expiresIn <= 0) {
							// Thrown inside the try, so an expired certificate is logged by the
							// catch instead of stopping startup, and Spark.secure still runs.
							throw new RuntimeException("Certificate for alias [" + aliasName + "] is expired (valid until [" + certExpiryDate +"])");
						} else if(expiresIn > 30) {
							log.info("Loaded certificate for alias [{}] with expire date [{}]", aliasName, certExpiryDate);
						} else {
							log.warn("Certificate for alias [{}] will expire on [{}] ({} days left)", aliasName, certExpiryDate, expiresIn);
						}
					}
				}
			} catch (Exception e) {
				log.error("Error while loading web certificate", e);
			}

			// The two nulls leave the trust store unset, so no client certificates are configured.
			Spark.secure(WebServerConfig.SSL_STORE_PATH, WebServerConfig.SSL_STORE_PASSWORD, null, null);
		}

		// Argument order is maximum threads, minimum threads, then idle timeout in milliseconds.
		Spark.threadPool(WebServerConfig.THREAD_COUNT_MAX, WebServerConfig.THREAD_COUNT_MIN, WebServerConfig.TIMEOUT);

		for(Class<?> webAreaClass : ClassIndex.getAnnotated(WebArea.class)) {
			try {
				// Each web area needs an accessible no-argument constructor and must extend
				// AWebArea; a failure for one class is logged and the rest still register.
				AWebArea webArea = (AWebArea) webAreaClass.getDeclaredConstructor().newInstance();
				webArea.registerPaths();
				log.info("Registered [{}] web area", webAreaClass.getSimpleName());
			} catch (Exception e) {
				log.error("Error while registering web area [{}]", webAreaClass.getSimpleName(), e);
			}
		}

		// Blocks until the embedded server has started, so getInstance() returns only once it is
		// listening.
		Spark.awaitInitialization();
	}

	public void onRequest(boolean authentificated) {
		if(EmergencyConfig.ENABLE_METRICS) {
			// Counts the request under "authentificated" or "non-authentificated", only when
			// metrics are enabled.
			webMetrics.record(Metrics.increment(authentificated ? "authentificated" : "non-authentificated"));
		}
	}

	public boolean isAllowedAddress(String ip, Integer port) {
		// With the limiter off every address passes; otherwise the firewall service decides from
		// the configured per-second limit, with BAN as the restriction type.
		if (!WebServerConfig.ENABLE_REQUEST_LIMITER) {
			return true;
		}

		return FirewallService.getInstance().isAllowedAddress(WebService.class, ip, port, WebServerConfig.PORT, WebServerConfig.MAX_REQUESTS_PER_SECOND, ERestrictionType.BAN);
	}

	public CloseableReentrantLock getLock(long userNo) {
		// computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for the same user
		// receive one shared lock.
		return lockersMap.computeIfAbsent(userNo, key -> new CloseableReentrantLock());
	}

    public String createReCaptcha() {
        // When captcha is disabled a placeholder is returned instead of the widget markup with the
        // public site key.
        if(!WebServerConfig.RECAPTCHA_ENABLE) {
            return "<div><div/>";
        }

        return "<div align=\"center\" class=\"g-recaptcha\" data-sitekey=\"" + WebServerConfig.RECAPTCHA_PUBLIC_KEY + "\"></div>";
    }

    public ReCaptchaResponse checkReCaptchaAnswer(String remoteIp, String response) {
        // Null means no check was performed, because captcha is disabled; callers must tell this
        // apart from a failed check.
        if(!WebServerConfig.RECAPTCHA_ENABLE) {
            return null;
        }

		// Each value is URL-encoded so characters like & or = cannot break the form body.
		String postParameters = "secret=" + URLEncoder.encode(WebServerConfig.RECAPTCHA_PRIVATE_KEY) + "&remoteip=" + URLEncoder.encode(remoteIp) + "&response=" + URLEncoder.encode(response);
		String message =  HttpService.getInstance().httpPost("https://www.google.com/recaptcha/api/siteverify", postParameters);

		// A null body from the HTTP call yields a response marked unsuccessful instead of a parse
		// error.
		if(message == null) {
			return new ReCaptchaResponse(false);
		}

		return gson.fromJson(message, ReCaptchaResponse.class);
    }

	@Override
	public List<MetricResult> getMetric() {
		MetricResult result = new MetricResult();
		result.setMetricGroupType(MetricGroupType.WEB);
		result.setName("WebServiceRequests");
		result.setData(webMetrics.render().get());

		return Collections.singletonList(result);
	}
}
