/*
 * Checks that PUT /declarative/p makes project p's clusters exactly the declared list: new ones
 * added, changed ones updated, absent ones removed, other projects untouched, and a list with an
 * invalid cluster refused whole.
 */
package com.spotify.autoscaler.api;

import static com.spotify.autoscaler.TestService.get;
import static com.spotify.autoscaler.TestService.http;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.spotify.autoscaler.TestService;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DeclarativeAutoscalerControllerTest {
  /**
   * Declared clusters carry no projectId or enabled; the project is the one in the path.
   */
  private static final String DECLARED =
      "{\"instanceId\":\"i\",\"clusterId\":\"%s\",\"minNodes\":%d,\"maxNodes\":5,"
          + "\"cpuTarget\":%s,\"storageTarget\":0.7}";

  @Test
  void makesTheProjectsClustersTheDeclaredOnes() throws Exception {
    try (TestService service = new TestService().start()) {
      http(
          "POST",
          "/clusters",
          "{\"projectId\":\"other\",\"instanceId\":\"i\",\"clusterId\":\"c\",\"minNodes\":1,"
              + "\"maxNodes\":2,\"cpuTarget\":0.5,\"storageTarget\":0.5,\"enabled\":false}");
      assertEquals(200, declare(cluster("c1", 1, "0.5"), cluster("c2", 1, "0.5")));
      // List equality, so the order in which /clusters returns them matters too.
      assertEquals(List.of("other/c:1", "p/c1:1", "p/c2:1"), clusters());

      assertEquals(200, declare(cluster("c1", 2, "0.5")));
      // c2, not declared this time, is removed, and c1's minNodes goes from 1 to 2.
      assertEquals(List.of("other/c:1", "p/c1:2"), clusters());

      // c3's cpuTarget of 0 makes the whole PUT fail with 400, so c1 keeps 2 and c3 is not added.
      assertEquals(400, declare(cluster("c1", 3, "0.5"), cluster("c3", 1, "0")));
      assertEquals(List.of("other/c:1", "p/c1:2"), clusters());
    }
  }

  private static String cluster(final String id, final int minNodes, final String cpuTarget) {
    return String.format(DECLARED, id, minNodes, cpuTarget);
  }

  private static int declare(final String... clusters) throws Exception {
    return http("PUT", "/declarative/p", "[" + String.join(",", clusters) + "]").statusCode();
  }

  /** Each registered cluster as "project/cluster:minNodes". */
  private static List<String> clusters() throws Exception {
    final List<String> clusters = new ArrayList<>();
    // minNodes is appended as a JsonNode, whose text form is the bare number, such as 2.
    for (final JsonNode c : get("/clusters")) {
      clusters.add(
          c.get("projectId").asText() + "/" + c.get("clusterId").asText() + ":"
              + c.get("minNodes"));
    }
    return clusters;
  }
}
