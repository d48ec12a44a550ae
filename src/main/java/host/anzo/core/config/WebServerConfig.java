package host.anzo.core.config;

import java.util.List;

/**
 * Read by WebService when it is created, so set these before its first getInstance().
 */
public class WebServerConfig {

    public static boolean ENABLE = true;
    public static int PORT = 8080;
    public static boolean DEBUG = false;

    /**
     * Folder served as static files; empty serves none.
     */
    public static String DATA_PATH = "";

    public static boolean ENABLE_HTTP2 = false;
    public static boolean ENABLE_SOCKETS = false;
    public static boolean ALLOW_ONLY_CLOUDFLARE_IPS = false;

    /**
     * Sends the JVM's HTTP(S) traffic through a debugging proxy at 127.0.0.1:18888.
     */
    public static boolean USE_FIDDLER_PROXY = false;

    public static boolean ENABLE_SSL = false;
    public static String SSL_STORE_PATH = "keystore.jks";
    public static String SSL_STORE_PASSWORD = "";

    public static int THREAD_COUNT_MAX = 32;
    public static int THREAD_COUNT_MIN = 8;
    /**
     * Idle timeout of the server's threads, in milliseconds.
     */
    public static int TIMEOUT = 30000;

    public static boolean ENABLE_REQUEST_LIMITER = false;
    public static int MAX_REQUESTS_PER_SECOND = 50;

    public static boolean RECAPTCHA_ENABLE = false;
    public static String RECAPTCHA_PUBLIC_KEY = "";
    public static String RECAPTCHA_PRIVATE_KEY = "";

    public static List<String> ADMINISTRATOR_IP_ADDRESSES = List.of("127.0.0.1");
}
