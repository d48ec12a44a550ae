package host.anzo.core.config;

/**
 * Each pool takes {thread count, thread priority}; a count of -1 means one thread per processor.
 */
public class ThreadPoolConfig {

    public static int[] SCHEDULED_THREAD_POOL_CONFIG = {-1, Thread.NORM_PRIORITY};

    public static int[] THREAD_POOL_EXECUTOR_CONFIG = {-1, Thread.NORM_PRIORITY};

    public static int[] FORK_JOIN_POOL_CONFIG = {-1, Thread.NORM_PRIORITY};
}
