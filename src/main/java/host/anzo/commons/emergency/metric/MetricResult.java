package host.anzo.commons.emergency.metric;

import lombok.Getter;
import lombok.Setter;

/**
 * One named member of a metrics group; data must already be a valid JSON value.
 */
@Getter
@Setter
public class MetricResult {
	private MetricGroupType metricGroupType;
	private String name;
	private String data;
}
