/*
 * Contract for a metric source, returning current results per call.
 */
package host.anzo.commons.emergency.metric;

import java.util.List;

public interface IMetric {

	List<MetricResult> getMetric();

}
