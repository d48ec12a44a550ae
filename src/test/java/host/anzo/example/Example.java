/*
 * A runnable sample that takes the web server port from its first argument, defaulting to 8080,
 * and starts the library. It then prints output from the metric, random-name, word-filter and
 * GeoIP services. ExampleWebArea adds two routes: a random name returned as JSON and a rendered
 * page greeting the name given in the query.
 */
package host.anzo.example;

import host.anzo.commons.annotations.webserver.WebArea;
import host.anzo.commons.emergency.metric.MetricService;
import host.anzo.commons.utils.Rnd;
import host.anzo.core.config.WebServerConfig;
import host.anzo.core.service.GeoIpService;
import host.anzo.core.service.ObsceneFilterService;
import host.anzo.core.startup.StartupManager;
import host.anzo.core.webserver.model.AWebArea;

import java.util.Map;

import spark.Spark;

/**
 * The README example: starts the library with its web server on the port given first, prints a
 * few jobs' results, and serves until stopped.
 */
public class Example {

    @WebArea
    public static class ExampleWebArea extends AWebArea {
        @Override
        public void registerPaths() {
            Spark.get("/example/name", (request, response) -> jsonBuilder(response).add("name", Rnd.getName()).build());
            // String.valueOf turns a missing name parameter into the text null, since Map.of
            // rejects null values.
            Spark.get("/example/hello", (request, response) -> render(Map.of("name", String.valueOf(request.queryParams("name"))), "example"));
        }
    }

    public static void main(String[] args) {
        WebServerConfig.PORT = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // The second argument is the text passed to the obscene-word filter, and a fixed sample
        // phrase is used when it is absent.
        String line = args.length > 1 ? args[1] : "what the hell";
        StartupManager.start();

        System.out.println("Metrics: " + MetricService.getInstance().getMetrics());
        System.out.println("Random name: " + Rnd.getName());
        System.out.println("Filtered: " + ObsceneFilterService.getInstance().filterWord(line));
        System.out.println("GeoIP of 192.0.2.10: " + GeoIpService.getInstance().getInfo("192.0.2.10", false));
        System.out.println("Serving http://127.0.0.1:" + WebServerConfig.PORT + "/example/name and /example/hello?name=you; stop with Ctrl+C");
    }
}
