/*
 * Registers one Spark route for each AWebArea helper under test, so the web service tests can call
 * each over HTTP. Each handler calls mainly one helper, and the tests check the resulting status,
 * headers or body.
 */
package host.anzo.core.webserver;

import host.anzo.commons.annotations.webserver.WebArea;
import host.anzo.core.webserver.model.AWebArea;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.DiskFileItem;

import spark.Spark;

/**
 * The caller's side of the web server in the tests: a web area that WebService finds and registers.
 */
@WebArea
public class EchoWebArea extends AWebArea {

	/**
	 * This is the target type of jsonToObject on /echo/payload, and the test expects the name and
	 * level it posts to come back unchanged as JSON.
	 */
	public static class Payload {
		private String name;
		private int level;
	}

	@Override
	public void registerPaths() {
		Spark.get("/echo/json", (request, response) -> jsonBuilder(response, 201).add("status", "ok").add("count", 3).build());
		Spark.post("/echo/payload", (request, response) -> dataToJson(response, jsonToObject(request, Payload.class)));
		Spark.get("/echo/page", (request, response) -> render(Map.of("name", request.queryParams("name")), "echo"));
		Spark.get("/echo/error", (request, response) -> error(response, "Oops", "Broken"));
		Spark.get("/echo/maintenance", (request, response) -> maintenance(response));
		Spark.get("/echo/keepalive", (request, response) -> {
			// The body is empty, and the answer is the redirect set by the helper: status 301 with
			// a Location ending in /elsewhere.
			redirectKeepAlive(response, "/elsewhere", 301);
			return "";
		});
		Spark.get("/echo/ip", (request, response) -> getRealIp(request) + " admin=" + isAdministratorIP(request));
		Spark.get("/echo/limited", (request, response) -> isAllowedAddress(request) ? "allowed" : "refused");
		Spark.post("/echo/upload", (request, response) -> {
			List<String> parts = new ArrayList<>();
			for (DiskFileItem item : parseRequest(request))
				parts.add(item.getFieldName() + "=" + (item.isFormField() ? "" : item.getName() + ":") + item.getString());
			return String.join(";", parts);
		});
	}
}
