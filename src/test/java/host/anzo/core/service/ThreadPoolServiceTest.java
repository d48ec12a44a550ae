/*
 * Checks the thread pool singleton across plain and virtual threads, delayed and fixed-rate
 * scheduling, fork-join helpers, and shutdown. The tests share one pool instance, so the shutdown
 * test carries the highest order and runs last; any test after it would find the pool closed.
 */
package host.anzo.core.service;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThreadPoolServiceTest {

    private final ThreadPoolService pool = ThreadPoolService.getInstance();

    @Test
    void executeAndSubmitOnPlainAndVirtualThreads() throws Exception {
        CountDownLatch executed = new CountDownLatch(2);
        pool.execute(executed::countDown, "plainExecute");
        pool.execute(executed::countDown, true);
        assertTrue(executed.await(5, TimeUnit.SECONDS));

        assertNull(pool.submit(() -> {}, "plainRunnable").get(5, TimeUnit.SECONDS));
        Callable<String> threadName = () -> Thread.currentThread().getName();
        Callable<Boolean> isVirtual = () -> Thread.currentThread().isVirtual();
        // Plain submissions run on threads whose names start with [POOL]Execute-.
        assertTrue(pool.submit(threadName, "none").get(5, TimeUnit.SECONDS).startsWith("[POOL]Execute-"));
        // For a Callable<Boolean> the second argument is the default value, not a thread choice,
        // so this runs on a platform thread; the three-argument form adds the virtual-thread flag.
        assertFalse(pool.submit(isVirtual, true).get(5, TimeUnit.SECONDS));
        assertTrue(pool.submit(isVirtual, false, true).get(5, TimeUnit.SECONDS));
    }

    @Test
    void scheduleWithDelayAndAtFixedRate() throws Exception {
        long start = System.nanoTime();
        pool.schedule(() -> {}, 100).get(5, TimeUnit.SECONDS);
        // The delay is in milliseconds, so completion comes no earlier than 100 ms after the call.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));

        CountDownLatch ticks = new CountDownLatch(3);
        // Zero initial delay and a 10 ms period; three ticks prove repetition, and cancel stops
        // further runs.
        ScheduledFuture<?> rate = pool.scheduleAtFixedRate(ticks::countDown, 0, 10);
        assertTrue(ticks.await(5, TimeUnit.SECONDS));
        rate.cancel(false);
    }

    @Test
    void forkJoinAndVirtualThreadJoin() {
        assertEquals(42, pool.submitForkJoinGet(() -> 42, 0, "answer"));
        // A failing task gives the default value -1 instead of throwing.
        assertEquals(-1, pool.submitForkJoinGet(() -> { throw new IllegalStateException("boom"); }, -1, "failing"));
        assertEquals(7, pool.submitExternalForkJoinGet(() -> 7, 0, "external"));
        assertEquals(5, pool.supplyAsync(() -> 5).join());

        AtomicBoolean ran = new AtomicBoolean();
        // toVTJoin waits for the virtual thread to finish, so the flag is set by the time it
        // returns.
        pool.toVTJoin(() -> ran.set(Thread.currentThread().isVirtual()));
        assertTrue(ran.get());

        String stats = pool.getStats();
        assertTrue(stats.contains(" + SystemScheduler:") && stats.contains(" + SystemExecutor:") && stats.contains(" + ForkJoinPool:"), stats);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void afterShutdownSubmitsGiveTheirDefaultAtOnce() throws Exception {
        pool.onShutdown();
        assertTrue(pool.isShutdown());
        // After shutdown, submit returns a future already cancelled and done whose get yields the
        // default rather than throwing.
        Future<String> future = pool.submit(() -> "never", "default");
        assertEquals("default", future.get());
        assertTrue(future.isCancelled() && future.isDone());
        assertNull(pool.schedule(() -> {}, 10).get());
    }
}
