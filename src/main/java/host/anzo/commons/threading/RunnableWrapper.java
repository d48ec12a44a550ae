/*
 * Wraps a Runnable so each run can be timed and its failures counted in one of two static metric
 * nodes, chosen per instance by the virtual flag, much as CallableWrapper does for callables.
 * Metrics are recorded only while EmergencyConfig.ENABLE_METRICS is set, and getMetric and
 * getMetricVirtual render the two nodes for reporting. Any failure is logged and rethrown wrapped
 * in UndeclaredThrowableException.
 */
package host.anzo.commons.threading;

import de.mxro.metrics.jre.Metrics;

import delight.async.properties.PropertyNode;

import host.anzo.commons.emergency.metric.Metric;
import host.anzo.commons.emergency.metric.MetricGroupType;
import host.anzo.commons.emergency.metric.MetricResult;
import host.anzo.core.config.EmergencyConfig;

import java.lang.reflect.UndeclaredThrowableException;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
@Metric
public class RunnableWrapper implements Runnable {

    private static final PropertyNode RUNNABLE_WRAPPER_METRICS = Metrics.create();
    private static final PropertyNode RUNNABLE_WRAPPER_METRICS_VIRTUAL = Metrics.create();

    private final Runnable _runnable;
    private final boolean _virtual; //selects the virtual metrics node
    private final String _name;

    public RunnableWrapper(Runnable r) {
        this(r, false);
    }

    public RunnableWrapper(Runnable r, boolean virtual) {
        // r.getClass() is read here, so a null runnable gets through only the named constructors
        // with a non-null name, and run then does nothing.
        this(r, virtual, r.getClass().getSimpleName());
    }

    public RunnableWrapper(Runnable r, String name) {
        this(r, false, name);
    }

    public RunnableWrapper(Runnable r, boolean virtual, String name) {
        _runnable = r;
        _virtual = virtual;
        _name = name == null ? r.getClass().getSimpleName() : name;
    }

    @Override
    public void run() throws UndeclaredThrowableException {
        if (_runnable != null) {
            try {
                if (EmergencyConfig.ENABLE_METRICS) {
                    long start = System.nanoTime();
                    _runnable.run();
                    // The time sample is written only when the task returns normally.
                    recordMetric(_virtual ? RUNNABLE_WRAPPER_METRICS_VIRTUAL : RUNNABLE_WRAPPER_METRICS, _name + "_time_ns", System.nanoTime() - start);
                } else {
                    _runnable.run();
                }
            } catch (Throwable e) {
                recordMetric(_virtual ? RUNNABLE_WRAPPER_METRICS_VIRTUAL : RUNNABLE_WRAPPER_METRICS, _name + "_error");
                log.error("Error while running RunnableWrapper:", e);
                // Every Throwable is wrapped, unchecked exceptions and Errors included, so callers
                // find the real failure through getCause().
                throw new UndeclaredThrowableException(e);
            }
        }
    }

    @NotNull
    public static MetricResult getMetric() {
        var rw = new MetricResult();
        rw.setMetricGroupType(MetricGroupType.THREADPOOL);
        rw.setName("RunnableWrapper");
        rw.setData(RUNNABLE_WRAPPER_METRICS.render().get());
        return rw;
    }

    public static MetricResult getMetricVirtual() {
        var rwv = new MetricResult();
        rwv.setMetricGroupType(MetricGroupType.THREADPOOL);
        rwv.setName("RunnableWrapperVirtual");
        rwv.setData(RUNNABLE_WRAPPER_METRICS_VIRTUAL.render().get());
        return rwv;
    }

    private void recordMetric(PropertyNode metrics, String metricName, long value) {
        if (EmergencyConfig.ENABLE_METRICS) {
            metrics.record(Metrics.value(metricName, value));
        }
    }

    private void recordMetric(PropertyNode metrics, String metricName) {
        // The flag check matters on the error path in run, which calls this whatever the setting
        // is.
        if (EmergencyConfig.ENABLE_METRICS) {
            metrics.record(Metrics.happened(metricName));
        }
    }
}
