/*
 * Thread factory for pools: each thread it creates gets the one fixed priority and the next
 * numbered name.
 */
package host.anzo.commons.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Names threads "name-1", "name-2", ... and gives them the priority.
 */
public class ThreadPoolPriorityFactory implements ThreadFactory {

    /**
     * Atomic, so threads created at the same time never share a number.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String name;
    private final int priority;

    public ThreadPoolPriorityFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(@NotNull Runnable r) {
        Thread thread = new Thread(r, name + "-" + threadNumber.getAndIncrement());
        // Thread.setPriority throws IllegalArgumentException for a value outside MIN_PRIORITY to
        // MAX_PRIORITY.
        thread.setPriority(priority);
        return thread;
    }
}
