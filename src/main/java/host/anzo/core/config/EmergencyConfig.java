package host.anzo.core.config;

public class EmergencyConfig {

    /**
     * Task timings, error counts and request counts are recorded only when true.
     */
    public static boolean ENABLE_METRICS = true;
}
