/*
 * Exercises the started service over HTTP: two clusters are registered by POST, then the REST API
 * is polled until the cluster GoogleCloudStub knows has a resize log and the unknown one has an
 * error code.
 */
package com.spotify.autoscaler;

import static com.spotify.autoscaler.TestService.get;
import static com.spotify.autoscaler.TestService.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

class AutoscalerTest {
  private static final String CLUSTER =
      "{\"projectId\":\"p\",\"instanceId\":\"i\",\"clusterId\":\"%s\",\"minNodes\":1,"
          + "\"maxNodes\":10,\"cpuTarget\":0.5,\"storageTarget\":0.8,\"enabled\":true}";

  @Test
  void resizesALoadedClusterAndRecordsOneThatBigtableDoesNotKnow() throws Exception {
    try (TestService service = new TestService().start()) {
      // Only loaded is in the file, so unknown gets NOT_FOUND from GoogleCloudStub.
      service.clusters("p/i/loaded = 3, 0.9, 0.2");
      http("POST", "/clusters", String.format(CLUSTER, "loaded"));
      http("POST", "/clusters", String.format(CLUSTER, "unknown"));

      JsonNode logs = get("/clusters/logs?projectId=p&instanceId=i&clusterId=loaded");
      JsonNode unknown = get("/clusters?projectId=p&instanceId=i&clusterId=unknown");
      // Up to 100 polls 200 ms apart, about 20 s in all; the asserts below run even if the loop
      // gives up.
      for (int i = 0; i < 100 && (logs.size() == 0 || !unknown.has("errorCode")); i++) {
        Thread.sleep(200);
        logs = get("/clusters/logs?projectId=p&instanceId=i&clusterId=loaded");
        unknown = get("/clusters?projectId=p&instanceId=i&clusterId=unknown");
      }
      assertEquals(1, logs.size());
      assertEquals(3, logs.get(0).get("currentNodes").asInt());
      // 3 nodes at 0.9 CPU against a 0.5 target are expected to go to 6.
      assertEquals(6, logs.get(0).get("targetNodes").asInt());
      assertTrue(logs.get(0).get("success").asBoolean());
      assertEquals(0.9, logs.get(0).get("cpuUtilization").asDouble(), 1e-9);
      assertEquals(2, logs.get(0).get("resizeReasons").size());
      assertEquals("CLUSTER_NOT_FOUND", unknown.get("errorCode").asText());
      // One failed check is expected by the time errorCode appears.
      assertEquals(1, unknown.get("consecutiveFailureCount").asInt());
    }
  }
}
