package host.anzo.core.webserver.utils;

import host.anzo.commons.utils.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import spark.Response;

/**
 * Collects named values and answers them as one JSON object.
 */
public class JsonResultBuilder {

	private final Response response;
	private final int statusCode;
	private final Map<String, Object> values = new LinkedHashMap<>();

	/**
	 * A statusCode of 0 leaves the response's status as it is.
	 */
	public JsonResultBuilder(Response response, int statusCode) {
		this.response = response;
		this.statusCode = statusCode;
	}

	public JsonResultBuilder add(String name, Object value) {
		values.put(name, value);
		return this;
	}

	/**
	 * Sets the status and the JSON content type, and returns the JSON text.
	 */
	public String build() {
		if (statusCode != 0) {
			response.status(statusCode);
		}
		return JsonUtils.dataToJson(response, values);
	}
}
