/*
 * Runs single autoscaler passes directly against clusters that GoogleCloudStub serves from the
 * test's file, then checks rows through Database. The TestService is opened but never started;
 * run() builds a fresh Autoscaler from the provider modules, runs it once and closes it.
 */
package com.spotify.autoscaler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.spotify.autoscaler.client.StackdriverClient;
import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.BigtableClusterBuilder;
import com.spotify.autoscaler.db.Database;
import com.spotify.autoscaler.db.ErrorCode;
import com.spotify.autoscaler.di.AlgorithmModule;
import com.spotify.autoscaler.di.AutoscalerExecutorModule;
import com.spotify.autoscaler.di.ClusterFilterModule;
import com.spotify.autoscaler.di.ConfigModule;
import com.spotify.autoscaler.di.DatabaseModule;
import com.spotify.autoscaler.di.MetricsModule;
import com.spotify.autoscaler.di.StackdriverModule;
import com.spotify.autoscaler.metric.AutoscalerMetrics;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import org.junit.jupiter.api.Test;

/** One autoscaler run at a time over the stand-in, with clusters that each meet one rule. */
class AutoscalerRulesTest {
  private final Database database = DatabaseModule.database(ConfigModule.config());

  @Test
  void keepsTheBoundsTheCoolDownAndTheFilter() throws Exception {
    try (TestService service = new TestService()) {
      // Lines are nodes, cpu, storage. capped is busy at 0.9 CPU, and AutoscalerTest sees 3 nodes
      // at 0.9 go to 6, so its expected 5 is its maxNodes; filtered is as busy but in project q.
      service.clusters(
          "p/i/capped = 3, 0.9, 0.1",
          "p/i/override = 3, 0.1, 0.1",
          "p/i/cooling = 4, 0.1, 0.1",
          "p/i/cooled = 4, 0.1, 0.1",
          "q/i/filtered = 3, 0.9, 0.1");
      register("p", "capped", 5, 0);
      // override has minNodes 1 but minNodesOverride 2, so although idle it is expected to stop at
      // 2.
      register("p", "override", 10, 2);
      register("p", "cooling", 10, 0);
      register("p", "cooled", 10, 0);
      register("q", "filtered", 10, 0);
      // cooling changed a minute ago and cooled an hour ago; only cooled is expected to resize, so
      // the cool-down lies in between.
      database.setLastChange(cluster("p", "cooling"), Instant.now().minus(Duration.ofMinutes(1)));
      database.setLastChange(cluster("p", "cooled"), Instant.now().minus(Duration.ofHours(1)));

      run("p/.*");

      assertEquals(5, targetNodes("capped"));
      assertEquals(2, targetNodes("override"));
      assertEquals(1, targetNodes("cooled"));
      // cooling is still checked, with lastCheck set, but gets no resize event.
      assertEquals(0, database.getLatestResizeEvents("p", "i", "cooling").size());
      assertTrue(cluster("p", "cooling").lastCheck().isPresent());
      assertEquals(Optional.empty(), cluster("q", "filtered").lastCheck());
    }
  }

  @Test
  void aCheckThatSucceedsClearsTheFailureCount() throws Exception {
    try (TestService service = new TestService()) {
      // The file is still empty, so GoogleCloudStub answers NOT_FOUND; with its path token removed
      // the message keeps only Cluster not found, giving CLUSTER_NOT_FOUND and one failure.
      register("p", "late", 10, 0);
      run(".*");
      assertEquals(1, cluster("p", "late").consecutiveFailureCount());
      assertEquals(Optional.of(ErrorCode.CLUSTER_NOT_FOUND), cluster("p", "late").errorCode());

      service.clusters("p/i/late = 2, 0.5, 0.1");
      // Clearing last_check lets the second run check the cluster again rather than treat it as
      // just checked.
      TestService.sql("UPDATE autoscale SET last_check = NULL");
      run(".*");
      assertEquals(0, cluster("p", "late").consecutiveFailureCount());
      assertEquals(Optional.empty(), cluster("p", "late").errorCode());
    }
  }

  /** One run of an autoscaler wired as the component wires it, with the given cluster filter. */
  private void run(final String filter) {
    final StackdriverClient stackdriverClient = StackdriverModule.stackdriverClient();
    final AutoscalerMetrics metrics =
        new MetricsModule().initializeMetrics(MetricsModule.registry(), database);
    // newInstance takes the Autoscaler's constructor arguments in order, so a constructor change
    // must be matched here.
    final Autoscaler autoscaler =
        Autoscaler_Factory.newInstance(
            new AutoscalerExecutorModule().autoscalerExecutorService(),
            stackdriverClient,
            database,
            metrics,
            new ClusterFilterModule()
                .clusterFilter(
                    ConfigFactory.load()
                        .withValue("clusterFilter", ConfigValueFactory.fromAnyRef(filter))),
            new AlgorithmModule().algorithm(stackdriverClient, metrics));
    autoscaler.run();
    autoscaler.close();
  }

  /**
   * Every cluster is in instance i with minNodes 1, cpuTarget 0.5, storageTarget 0.8 and enabled;
   * only project, id, maxNodes and minNodesOverride vary.
   */
  private void register(
      final String project, final String id, final int maxNodes, final int minNodesOverride) {
    database.insertOrUpdate(
        new BigtableClusterBuilder()
            .projectId(project)
            .instanceId("i")
            .clusterId(id)
            .minNodes(1)
            .maxNodes(maxNodes)
            .minNodesOverride(minNodesOverride)
            .cpuTarget(0.5)
            .storageTarget(0.8)
            .enabled(true)
            .build());
  }

  private BigtableCluster cluster(final String project, final String id) {
    return database.getBigtableCluster(project, "i", id).orElseThrow();
  }

  /**
   * Always project p; get(0) throws, failing the test, if the cluster has no resize events.
   */
  private int targetNodes(final String id) {
    return database.getLatestResizeEvents("p", "i", id).get(0).targetNodes();
  }
}
