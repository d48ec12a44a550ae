package host.anzo.commons.emergency.metric;

/**
 * Constant names are written as they stand as the top-level keys of the metrics JSON.
 */
public enum MetricGroupType {

	/**
	 * Responsible for HTTP responses
	 */
	WEB,

	/**
	 * Responsible for data transfer through net
	 */
	NETWORK,

	/**
	 * Responsible for data obtain from database
	 */
	DATABASE,

	SYSTEM,

	AI,

	WORLD,

	GEODATA,

	THREADPOOL,
}
