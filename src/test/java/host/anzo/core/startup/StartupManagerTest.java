/*
 * Checks that the startup manager creates the annotated components in level order, runs their
 * scheduled methods, and shuts them down by priority. The components only record events into the
 * shared static lists and latches below. The single test starts the manager and reads those
 * records, then shuts down twice and compares the stop records. Nothing resets the lists or
 * latches, so they hold whatever the first start in this JVM produced.
 */
package host.anzo.core.startup;

import host.anzo.commons.annotations.startup.Scheduled;
import host.anzo.commons.annotations.startup.StartupComponent;
import host.anzo.commons.enums.startup.EShutdownPriority;
import host.anzo.commons.interfaces.startup.IShutdownable;
import host.anzo.core.config.WebServerConfig;
import host.anzo.core.service.ThreadPoolService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Its components are started wherever the start runs on the test class path (the README example
 * too); they only record what happens to them.
 */
public class StartupManagerTest {

    /**
     * These concurrent lists let records added on any thread, including scheduler and shutdown
     * threads, be read by the test's assertions.
     */
    static final List<String> starts = new CopyOnWriteArrayList<>();
    static final List<String> stops = new CopyOnWriteArrayList<>();
    /**
     * Three ticks at a 20 ms period take roughly 40 ms after the first run, well inside the test's
     * five-second wait.
     */
    static final CountDownLatch ticks = new CountDownLatch(3);
    static final CountDownLatch afterStartRuns = new CountDownLatch(1);

    @StartupComponent("AfterStart")
    public static class LateComponent implements IShutdownable {
        @Getter(lazy = true)
        private static final LateComponent instance = new LateComponent();

        private LateComponent() {
            starts.add("AfterStart");
        }

        @Scheduled(period = 20, runAfterServerStart = true)
        public void afterStart() {
            afterStartRuns.countDown();
        }

        @Override
        public void onShutdown() {
            // This records whether the thread pools are still up when the callback runs, so the
            // expected true means this component must stop before the pools do.
            stops.add("AfterStart, thread pools running: " + !ThreadPoolService.getInstance().isShutdown());
        }
    }

    @StartupComponent("Service")
    public static class ServiceComponent {
        @Getter(lazy = true)
        private static final ServiceComponent instance = new ServiceComponent();

        private ServiceComponent() {
            starts.add("Service");
        }

        @Scheduled(period = 20, timeUnit = TimeUnit.MILLISECONDS)
        public void tick() {
            ticks.countDown();
        }
    }

    @StartupComponent(value = "Threading", shutdownPriority = EShutdownPriority.MINOR)
    public static class EarlyComponent implements IShutdownable {
        @Getter(lazy = true)
        private static final EarlyComponent instance = new EarlyComponent();

        private EarlyComponent() {
            starts.add("Threading");
        }

        @Override
        public void onShutdown() {
            stops.add("Threading");
        }
    }

    @Test
    void startsByLevelRunsScheduledMethodsAndStopsMinorLast() throws Exception {
        WebServerConfig.ENABLE = false;
        StartupManager.start();
        // The file declares the classes as AfterStart, Service, Threading, so this expected order
        // comes from the annotation values, not from declaration order.
        assertEquals(List.of("Threading", "Service", "AfterStart"), starts);
        assertTrue(ticks.await(5, TimeUnit.SECONDS), "a scheduled method runs at its period");
        assertTrue(afterStartRuns.await(5, TimeUnit.SECONDS));

        StartupManager.shutdown();
        // The repeated call must add nothing to stops, so a second shutdown has to do nothing.
        StartupManager.shutdown();
        // Threading has MINOR priority and stops after AfterStart, which sets no priority.
        assertEquals(List.of("AfterStart, thread pools running: true", "Threading"), stops);
        assertTrue(ThreadPoolService.getInstance().isShutdown());
    }
}
