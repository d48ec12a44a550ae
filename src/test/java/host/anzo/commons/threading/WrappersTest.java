/*
 * Checks the task wrappers used by the threading code. A failing runnable surfaces as an
 * UndeclaredThrowableException carrying the original exception, a failing callable rethrows the
 * original, and each named run leaves entries in metric text read through static getters. Those
 * metrics persist across tests, so the checks look for particular names instead of exact contents.
 */
package host.anzo.commons.threading;

import host.anzo.core.config.EmergencyConfig;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WrappersTest {

    @Test
    void runnableFailuresAreWrappedAndCounted() {
        RuntimeException failure = new IllegalStateException("boom");
        UndeclaredThrowableException thrown = assertThrows(UndeclaredThrowableException.class,
                () -> new RunnableWrapper(() -> { throw failure; }, "failingTask").run());
        assertSame(failure, thrown.getCause());
        new RunnableWrapper(() -> {}, "okTask").run();
        new RunnableWrapper(() -> {}, true, "virtualTask").run();
        // A null task runs as a no-op instead of throwing.
        new RunnableWrapper(null, "nothing").run();

        String data = RunnableWrapper.getMetric().getData();
        assertTrue(data.contains("failingTask_error") && data.contains("okTask_time_ns"), data);
        // A failed run adds only its _error entry and no _time_ns entry, and a task flagged for
        // virtual threads stays out of the plain metric.
        assertFalse(data.contains("failingTask_time_ns") || data.contains("virtualTask"), data);
        assertTrue(RunnableWrapper.getMetricVirtual().getData().contains("virtualTask_time_ns"));
    }

    @Test
    void callableRethrowsTheOriginalAndDefaultsWithoutACallable() throws Exception {
        IOException failure = new IOException("io");
        assertSame(failure, assertThrows(IOException.class, () -> new CallableWrapper<>(() -> { throw failure; }, "d", "failingCall").call()));
        assertEquals("value", new CallableWrapper<>(() -> "value", "default").call());
        // Without a callable, the three-argument form returns its default, while the two-argument
        // form at the next check refuses null.
        assertEquals("default", new CallableWrapper<String>(null, "default", "named").call());
        assertThrows(NullPointerException.class, () -> new CallableWrapper<String>(null, "default"));
        assertTrue(CallableWrapper.getMetric().getData().contains("failingCall_error"));
    }

    @Test
    void nothingIsRecordedWithMetricsOff() {
        // The switch is global, so the finally restores it for every later test even if the
        // assertion fails.
        EmergencyConfig.ENABLE_METRICS = false;
        try {
            assertThrows(UndeclaredThrowableException.class, () -> new RunnableWrapper(() -> { throw new IllegalStateException(); }, "quietTask").run());
        } finally {
            EmergencyConfig.ENABLE_METRICS = true;
        }
        assertFalse(RunnableWrapper.getMetric().getData().contains("quietTask"));
    }
}
