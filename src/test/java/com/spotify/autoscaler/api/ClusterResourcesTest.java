/*
 * Walks the /clusters resource through create, list, read, update, rejection and deletion, with
 * every cluster disabled.
 */
package com.spotify.autoscaler.api;

import static com.spotify.autoscaler.TestService.get;
import static com.spotify.autoscaler.TestService.http;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.spotify.autoscaler.TestService;
import org.junit.jupiter.api.Test;

class ClusterResourcesTest {
  /**
   * %s is the id and %d minNodes; with maxNodes 5, minNodes 4 is valid and 9 is not.
   */
  private static final String CLUSTER =
      "{\"projectId\":\"p\",\"instanceId\":\"i\",\"clusterId\":\"%s\",\"minNodes\":%d,"
          + "\"maxNodes\":5,\"cpuTarget\":0.5,\"storageTarget\":0.7,\"enabled\":false}";
  private static final String C2 = "/clusters?projectId=p&instanceId=i&clusterId=c2";

  @Test
  void registersListsUpdatesAndRemovesClusters() throws Exception {
    try (TestService service = new TestService().start()) {
      assertEquals(200, http("POST", "/clusters", String.format(CLUSTER, "c1", 1)).statusCode());
      assertEquals(200, http("POST", "/clusters", String.format(CLUSTER, "c2", 2)).statusCode());
      assertEquals(2, get("/clusters").size());
      assertEquals(2, get(C2).get("minNodes").asInt());

      // A failure count written straight to the table must survive the update below: re-POSTing c2
      // changes minNodes only.
      TestService.sql("UPDATE autoscale SET consecutive_failure_count = 3 WHERE cluster_id = 'c2'");
      assertEquals(200, http("POST", "/clusters", String.format(CLUSTER, "c2", 4)).statusCode());
      assertEquals(4, get(C2).get("minNodes").asInt());
      assertEquals(3, get(C2).get("consecutiveFailureCount").asInt());

      // Rejected with 400: minNodes 9 above maxNodes 5, and a body missing required fields; c2
      // keeps minNodes 4.
      assertEquals(400, http("POST", "/clusters", String.format(CLUSTER, "c2", 9)).statusCode());
      assertEquals(400, http("POST", "/clusters", "{\"projectId\":\"p\"}").statusCode());
      assertEquals(4, get(C2).get("minNodes").asInt());

      // A cluster with no resize log gives an empty array.
      assertEquals(0, get(C2.replace("clusters?", "clusters/logs?")).size());

      final String c1 = "/clusters?projectId=p&instanceId=i&clusterId=c1";
      assertEquals(200, http("DELETE", c1, null).statusCode());
      // Deleting twice gives 404, as does reading the removed cluster.
      assertEquals(404, http("DELETE", c1, null).statusCode());
      assertEquals(404, http("GET", c1, null).statusCode());
      assertEquals(1, get("/clusters").size());
    }
  }
}
