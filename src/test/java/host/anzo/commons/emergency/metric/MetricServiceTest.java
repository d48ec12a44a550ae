/*
 * Runs a pooled task, a fork-join task and one web request, then parses the JSON from getMetrics
 * and checks that each shows up under its group next to the version field.
 */
package host.anzo.commons.emergency.metric;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import host.anzo.core.config.WebServerConfig;
import host.anzo.core.service.ThreadPoolService;
import host.anzo.core.webserver.WebService;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MetricServiceTest {

    @Test
    void dumpsEveryMetricInstanceAsJsonByGroup() throws Exception {
        // Set before WebService's first getInstance(), which reads the config when it is created.
        WebServerConfig.ENABLE = false;
        // get() waits for the task, so its timing is recorded before the dump.
        ThreadPoolService.getInstance().submit(() -> 1, 0, "metricTask").get();
        ThreadPoolService.getInstance().submitForkJoinGet(() -> 2, 0, "forkJoinTask");
        WebService.getInstance().onRequest(true);

        JsonNode root = new ObjectMapper().readTree(MetricService.getInstance().getMetrics());
        assertEquals("1.0.0", root.get("version").asText());
        JsonNode threadPool = root.get("THREADPOOL");
        for (String name : new String[]{"SystemScheduler", "SystemExecutor", "VirtualExecutor", "ForkJoinPool"})
            assertTrue(threadPool.has(name), name);
        assertTrue(threadPool.get("SystemExecutor").toString().contains("metricTask"), threadPool.toString());
        assertTrue(threadPool.get("ForkJoinPool").toString().contains("forkJoinTask"), threadPool.toString());
        assertTrue(root.get("WEB").get("WebServiceRequests").toString().contains("authentificated"), root.toString());
    }
}
