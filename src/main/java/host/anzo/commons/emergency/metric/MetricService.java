/*
 * Builds a JSON-like report from metric sources discovered by scanning classes annotated with
 * @Metric. The constructor runs once, through the lazy singleton, and fixes the set of sources.
 * Each getMetrics call then polls every source, buckets its results by group type, and nests them
 * as one object per group.
 */
package host.anzo.commons.emergency.metric;

import org.atteo.classindex.ClassIndex;
import host.anzo.commons.annotations.startup.StartupComponent;
import host.anzo.commons.utils.ClassUtils;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.TextStringBuilder;

@Slf4j
@StartupComponent(value = "Diagnostic")
public class MetricService {

	@Getter(lazy = true)
	private static final MetricService instance = new MetricService();

	private final Set<IMetric> metricInstances;

	@SuppressWarnings("unchecked")
	private MetricService() {
		this.metricInstances = new HashSet<>();
		final Set<Class<?>> parentMetrics = new HashSet<>();
		ClassIndex.getAnnotated(Metric.class).forEach(clazz -> {
			// Only concrete IMetric implementations are kept.
			if (!(IMetric.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())))
				return;

			final var metricAnnotation = clazz.getAnnotation(Metric.class);

			if (metricAnnotation.fromParent()) {
				// The first annotated subclass met for a given superclass wins and later siblings
				// are skipped, so scan order decides which one is kept.
				if (parentMetrics.contains(clazz.getSuperclass())) return;
				parentMetrics.add(clazz.getSuperclass());
			}

			final var instance = ClassUtils.singletonInstance(clazz);
			// Results from singletonInstance that are not an IMetric are dropped silently.
			if (instance instanceof IMetric metricInstance)
				this.metricInstances.add(metricInstance);
		});
	}

	public String getMetrics() {
		final var allBuilder = new TextStringBuilder("{").append("\"version\": \"1.0.0\"");

		final var metricsResult = new HashMap<MetricGroupType, List<String>>();

		for (final var metricInstance : this.metricInstances) {
			final var metrics = metricInstance.getMetric();

			for (final var metric : metrics)
				metricsResult.computeIfAbsent(metric.getMetricGroupType(), k -> new ArrayList<>())
						.add("\"" + metric.getName() + "\" : " + metric.getData());
		}

		final var metricGroupResults = new ArrayList<String>(metricsResult.size());
		for (final var entry : metricsResult.entrySet())
			metricGroupResults.add("\"" + entry.getKey() + "\" : {" + String.join(",", entry.getValue()) + "}");

		// A comma follows the version field only when at least one group exists, e.g. {"version":
		// "1.0.0", then a line "WEB" : {"a" : 1}, then }; group order follows the HashMap.
		allBuilder.appendln(metricGroupResults.isEmpty() ? "" : ",").appendln(String.join(",", metricGroupResults));
		allBuilder.appendln("}");
		return allBuilder.get();
	}
}
