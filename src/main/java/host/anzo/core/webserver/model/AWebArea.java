/*
 * Base class for route groups that WebService discovers, instantiates and asks to register their
 * paths. Subclasses use its helpers to build JSON replies, convert JSON, redirect to error or
 * maintenance pages while halting the request, render templates, apply the address limiter and
 * parse multipart uploads. Most helpers delegate to the WebService singleton or to JsonUtils and
 * IpUtils.
 */
package host.anzo.core.webserver.model;

import com.fasterxml.jackson.core.JsonProcessingException;

import host.anzo.commons.utils.IpUtils;
import host.anzo.commons.utils.JsonUtils;
import host.anzo.commons.utils.VMUtils;
import host.anzo.core.config.WebServerConfig;
import host.anzo.core.webserver.WebService;
import host.anzo.core.webserver.utils.JsonResultBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.jetbrains.annotations.NotNull;

import spark.ModelAndView;
import spark.Request;
import spark.Response;

import static spark.Spark.halt;
import static spark.Spark.modelAndView;

@Slf4j(topic = "WebServer")
public abstract class AWebArea {

	/**
	 * Called once per instance by WebService during startup, where subclasses map their routes
	 * with Spark.
	 */
	public abstract void registerPaths();

	protected JsonResultBuilder jsonBuilder(Response response, int statusCode) {
		return new JsonResultBuilder(response, statusCode);
	}

	protected JsonResultBuilder jsonBuilder(Response response) {
		return jsonBuilder(response, 0);
	}

	protected <T> T jsonToObject(Request request, Class<T> clazz) throws JsonProcessingException {
		return JsonUtils.jsonToObject(request, clazz);
	}

	protected <T> T jsonToObject(String data, Class<T> clazz) throws JsonProcessingException {
		return JsonUtils.jsonToObject(data, clazz);
	}

	protected String dataToJson(Response response, Object object) {
		return JsonUtils.dataToJson(response, object);
	}

	protected String dataToJson(Object object) {
		return JsonUtils.dataToJson(object);
	}

	protected String error(@NotNull Response response) {
		response.redirect("/ErrorPage");
		// halt() throws Spark's halt exception, so return null is never reached; the String return
		// type lets handlers write return error(response).
		halt();
		return null;
	}

	/**
	 * Title and text go into the query string URL-encoded.
	 */
	protected String error(@NotNull Response response, String title, String text) {
		response.redirect("/ErrorPage?title=" + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&text=" + URLEncoder.encode(text, StandardCharsets.UTF_8));
		halt();
		return null;
	}

	protected String errorDisabled(@NotNull Response response) {
		// The fixed title and text go through the encoding overload above.
		return error(response, "Error", "Area disabled by Administrator");
	}

	protected String maintenance(@NotNull Response response) {
		response.redirect("/Maintenance");
		halt();
		return null;
	}

	protected String render(Map<String, Object> model, String templatePath) {
		return render(modelAndView(model, templatePath));
	}

	protected String render(Object model, String templatePath) {
		return render(modelAndView(model, templatePath));
	}

	private String render(ModelAndView modelAndView) {
		// Uses the template engine owned by WebService, which exists only when the web server is
		// enabled.
		String renderResult = WebService.getInstance().getTemplateEngine().render(modelAndView);

		// In a debug VM pages link unminified assets and lose the handlers that block dragging,
		// text selection and the context menu, matched case-insensitively; for example app.min.js
		// becomes app.js.
		if(VMUtils.DEBUG) {
			renderResult = renderResult.replace(".min.css", ".css");
			renderResult = renderResult.replace(".min.js", ".js");
			
			renderResult = renderResult.replaceAll("(?i)ondragstart=\"return false;\"", "");
			renderResult = renderResult.replaceAll("(?i)onselectstart=\"return false;\"", "");
			renderResult = renderResult.replaceAll("(?i)oncontextmenu=\"return false\"", "");
		}

		return renderResult;
	}

	protected void redirectKeepAlive(@NotNull Response response, String location, int httpStatusCode) {
		// Status and Location are set on the raw servlet response, then sendError commits it with
		// that status; an IOException is only logged.
		response.raw().setStatus(httpStatusCode);
		response.raw().setHeader("Connection", "keep-alive");
		response.raw().setHeader("Cache-Control", "private" );
		response.raw().setHeader("Location", location);
		try {
			response.raw().sendError(httpStatusCode);
		} catch (IOException e) {
			log.warn("Exception when trying to redirect permanently", e);
		}
	}

	protected boolean isAllowedAddress(Request request) {
		// Applies the limiter to the resolved client IP rather than the socket peer, together with
		// the request's port.
		return WebService.getInstance().isAllowedAddress(getRealIp(request), request.port());
	}

	protected String getRealIp(@NotNull Request request) {
		return IpUtils.getRealIp(request);
	}

	protected boolean isAdministratorIP(@NotNull Request request) {
		// Exact string match of the resolved client IP against the configured administrator list.
		return WebServerConfig.ADMINISTRATOR_IP_ADDRESSES.contains(getRealIp(request));
	}

	protected List<DiskFileItem> parseRequest(@NotNull Request request) {
		try {
			return WebService.getInstance().getFileUploadServlet().parseRequest(request.raw());
		} catch (FileUploadException e) {
			log.error("Error while parseRequest()", e);
		}

		// Reached only when parsing fails, so callers must null-check the result.
		return null;
	}
}
