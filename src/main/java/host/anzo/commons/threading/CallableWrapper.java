/*
 * Wraps a Callable so each call can be timed and its failures counted in one of two static metric
 * nodes, picked per instance by the virtual flag, while the task's result or exception passes
 * through unchanged. Timing and counting happen only while EmergencyConfig.ENABLE_METRICS is set.
 * getMetric and getMetricVirtual render the two nodes as MetricResult objects in the THREADPOOL
 * group. A wrapper with no callable returns the given default value.
 */
package host.anzo.commons.threading;

import de.mxro.metrics.jre.Metrics;

import delight.async.properties.PropertyNode;

import host.anzo.commons.emergency.metric.Metric;
import host.anzo.commons.emergency.metric.MetricGroupType;
import host.anzo.commons.emergency.metric.MetricResult;
import host.anzo.core.config.EmergencyConfig;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
@Metric
public class CallableWrapper<V> implements Callable<V> {

    /**
     * Shared by all wrappers of every type V, so figures for different tasks are told apart only
     * by the name prefix.
     */
    private static final PropertyNode CALLABLE_WRAPPER_METRICS = Metrics.create();
    private static final PropertyNode CALLABLE_WRAPPER_METRICS_VIRTUAL = Metrics.create();

    private final Callable<V> _callable;
    private final V _defaultReturnValue;
    private final boolean _virtual; //selects the virtual metrics node
    private final String _name;

    public CallableWrapper(Callable<V> c, V defaultReturnValue) {
        this(c, defaultReturnValue, false);
    }

    public CallableWrapper(Callable<V> c, V defaultReturnValue, boolean virtual) {
        // c.getClass() is read here, so a null callable gets through only the constructors that
        // take a name, and only when that name is non-null.
        this(c, defaultReturnValue, virtual, c.getClass().getSimpleName());
    }

    public CallableWrapper(Callable<V> c, V defaultReturnValue, String name) {
        this(c, defaultReturnValue, false, name);
    }

    public CallableWrapper(Callable<V> c, V defaultReturnValue, boolean virtual, String name) {
        _callable = c;
        _defaultReturnValue = defaultReturnValue;
        _virtual = virtual;
        _name = name == null ? c.getClass().getSimpleName() : name;
    }

    @Override
    public V call() throws Exception {
        V result = _defaultReturnValue;
        if (_callable != null) {
            try {
                if (EmergencyConfig.ENABLE_METRICS) {
                    long start = System.nanoTime();
                    result = _callable.call();
                    // Recorded only after a normal return, so a failing call leaves no time
                    // sample, just the _error event.
                    recordMetric(_virtual ? CALLABLE_WRAPPER_METRICS_VIRTUAL : CALLABLE_WRAPPER_METRICS, _name + "_time_ns", System.nanoTime() - start);
                } else {
                    result = _callable.call();
                }
            } catch (Throwable e) {
                recordMetric(_virtual ? CALLABLE_WRAPPER_METRICS_VIRTUAL : CALLABLE_WRAPPER_METRICS, _name + "_error");
                log.error("Error while running CallableWrapper:", e);
                // The original exception is rethrown, not wrapped, after being counted and logged.
                throw e;
            }
        }
        return result;
    }

    @NotNull
    public static MetricResult getMetric() {
        var rw = new MetricResult();
        rw.setMetricGroupType(MetricGroupType.THREADPOOL);
        rw.setName("CallableWrapper");
        rw.setData(CALLABLE_WRAPPER_METRICS.render().get());
        return rw;
    }

    public static MetricResult getMetricVirtual() {
        var rwv = new MetricResult();
        rwv.setMetricGroupType(MetricGroupType.THREADPOOL);
        rwv.setName("CallableWrapperVirtual");
        rwv.setData(CALLABLE_WRAPPER_METRICS_VIRTUAL.render().get());
        return rwv;
    }

    private void recordMetric(PropertyNode metrics, String metricName, long value) {
        // Checked again because the error path in call reaches here whether or not metrics are
        // enabled.
        if (EmergencyConfig.ENABLE_METRICS) {
            metrics.record(Metrics.value(metricName, value));
        }
    }

    private void recordMetric(PropertyNode metrics, String metricName) {
        if (EmergencyConfig.ENABLE_METRICS) {
            metrics.record(Metrics.happened(metricName));
        }
    }
}
