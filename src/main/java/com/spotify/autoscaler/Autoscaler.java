/*
 * Checks the due clusters on each run: Database.getCandidateClusters returns the enabled ones not
 * checked in the last 30 seconds, the filter narrows them, and each is checked as its own executor
 * task. A check reads the current node count through a per-project admin client, takes the largest
 * count that the algorithms want, clamps it to the cluster's bounds and resizes when it differs.
 * Every check ends in the database as either a successful check or a counted failure, and every
 * attempted resize is logged.
 */
package com.spotify.autoscaler;

import com.google.cloud.bigtable.admin.v2.BigtableInstanceAdminClient;
import com.google.cloud.bigtable.admin.v2.BigtableInstanceAdminSettings;
import com.spotify.autoscaler.algorithm.Algorithm;
import com.spotify.autoscaler.client.StackdriverClient;
import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.ClusterResizeLogBuilder;
import com.spotify.autoscaler.db.Database;
import com.spotify.autoscaler.db.ErrorCode;
import com.spotify.autoscaler.filters.ClusterFilter;
import com.spotify.autoscaler.metric.AutoscalerMetrics;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One run checks every enabled cluster that is due and that the filter matches, and resizes it to
 * what its algorithms want.
 */
public class Autoscaler implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(Autoscaler.class);
  private static final Duration CHECK_INTERVAL = Duration.ofSeconds(30);
  private static final Duration COOLDOWN = Duration.ofMinutes(5);

  private final ExecutorService executorService;
  private final StackdriverClient stackDriverClient;
  private final Database database;
  private final AutoscalerMetrics autoscalerMetrics;
  private final ClusterFilter filter;
  private final List<Algorithm> algorithms;
  /**
   * One client per project, built on first use and shared by concurrent checks.
   */
  private final Map<String, BigtableInstanceAdminClient> adminClients = new ConcurrentHashMap<>();

  public Autoscaler(
      final ExecutorService executorService,
      final StackdriverClient stackDriverClient,
      final Database database,
      final AutoscalerMetrics autoscalerMetrics,
      final ClusterFilter filter,
      final List<Algorithm> algorithms) {
    this.executorService = executorService;
    this.stackDriverClient = stackDriverClient;
    this.database = database;
    this.autoscalerMetrics = autoscalerMetrics;
    this.filter = filter;
    this.algorithms = algorithms;
  }

  @Override
  public void run() {
    try {
      final List<Future<?>> checks =
          database.getCandidateClusters(Instant.now().minus(CHECK_INTERVAL)).stream()
              .filter(filter::match)
              .map(cluster -> executorService.submit(() -> check(cluster)))
              .collect(Collectors.toList());
      // Waiting on the futures keeps run from returning while its checks are still going, so the
      // next fixed-delay run cannot overlap them.
      for (final Future<?> check : checks) {
        check.get();
      }
    } catch (InterruptedException e) {
      // Restores the flag that the scheduler's shutdownNow sets, and leaves the remaining checks
      // unwaited.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // Nothing escapes to the scheduler, which would otherwise stop repeating the task.
      LOG.error("Autoscaler run failed", e);
    }
  }

  private void check(final BigtableCluster cluster) {
    autoscalerMetrics.markCheck();
    try {
      final BigtableInstanceAdminClient admin = adminClient(cluster.projectId());
      final int currentNodes =
          admin.getCluster(cluster.instanceId(), cluster.clusterId()).getServeNodes();
      final ClusterResizeLogBuilder log =
          new ClusterResizeLogBuilder()
              .timestamp(new Date())
              .projectId(cluster.projectId())
              .instanceId(cluster.instanceId())
              .clusterId(cluster.clusterId())
              .minNodes(cluster.minNodes())
              .maxNodes(cluster.maxNodes())
              .minNodesOverride(cluster.minNodesOverride())
              .cpuTarget(cluster.cpuTarget())
              .storageTarget(cluster.storageTarget())
              .overloadStep(cluster.overloadStep())
              .currentNodes(currentNodes);
      // The first algorithm's count is always taken, because the fresh log has no reason yet;
      // later ones win only with a strictly larger count, and each win copies the entry that
      // algorithm just appended. Example: counts 4, 7, 7 give 7 with the second algorithm's
      // reason.
      int wanted = 0;
      for (final Algorithm algorithm : algorithms) {
        final int nodes = algorithm.calculateWantedNodes(cluster, currentNodes, log);
        if (nodes > wanted || log.resizeReason() == null) {
          wanted = nodes;
          log.resizeReason(log.resizeReasons().get(log.resizeReasons().size() - 1));
        }
      }
      final int targetNodes = targetNodes(cluster, currentNodes, wanted, Instant.now());
      if (targetNodes != currentNodes) {
        resize(admin, cluster, log.targetNodes(targetNodes));
      }
      // Reached only when nothing above threw; a failed resize lands in the catch, so the cluster
      // counts as failed, not checked.
      database.clusterChecked(cluster, Instant.now());
    } catch (Exception e) {
      LOG.warn("Check of {} failed", cluster, e);
      autoscalerMetrics.markFailure();
      // This also sets last_check, so a failing cluster waits the usual interval before its next
      // try.
      database.reportFailure(cluster, Instant.now(), e.toString(), ErrorCode.fromException(e));
    }
  }

  /**
   * The wanted nodes within max(minNodes, minNodesOverride) and maxNodes; a cluster shrinks only
   * when its last change is older than the cool-down.
   */
  private static int targetNodes(
      final BigtableCluster cluster, final int currentNodes, final int wanted, final Instant now) {
    // Example: minNodes 3, override 5, maxNodes 10; wanted 2 gives 5, and wanted 14 gives 10.
    final int minNodes = Math.max(cluster.minNodes(), cluster.minNodesOverride());
    final int target = Math.min(Math.max(wanted, minNodes), cluster.maxNodes());
    // No recorded change means no cool-down, and the cool-down only blocks shrinking: current 8,
    // target 6 and a last change 2 minutes ago keep 8.
    final boolean coolingDown =
        cluster.lastChange().map(change -> change.plus(COOLDOWN).isAfter(now)).orElse(false);
    return target < currentNodes && coolingDown ? currentNodes : target;
  }

  private void resize(
      final BigtableInstanceAdminClient admin,
      final BigtableCluster cluster,
      final ClusterResizeLogBuilder log) {
    // The finally block logs every attempt; a failure is rethrown for check to record, and last
    // change stays unset, so no cool-down starts.
    try {
      admin.resizeCluster(cluster.instanceId(), cluster.clusterId(), log.targetNodes());
      log.success(true);
      database.setLastChange(cluster, Instant.now());
      autoscalerMetrics.markResize();
    } catch (RuntimeException e) {
      log.success(false).errorMessage(e.toString());
      throw e;
    } finally {
      database.logResize(log.build());
    }
  }

  /**
   * The instance admin client of a project; with {@code BIGTABLE_EMULATOR_HOST=host:port} set, it
   * talks to that address.
   */
  private BigtableInstanceAdminClient adminClient(final String projectId) {
    return adminClients.computeIfAbsent(
        projectId,
        project -> {
          final String emulator = System.getenv("BIGTABLE_EMULATOR_HOST");
          try {
            if (emulator == null) {
              return BigtableInstanceAdminClient.create(project);
            }
            // Splits at the last colon, e.g. localhost:8086 gives host localhost and port 8086.
            final int colon = emulator.lastIndexOf(':');
            return BigtableInstanceAdminClient.create(
                BigtableInstanceAdminSettings.newBuilderForEmulator(
                        emulator.substring(0, colon),
                        Integer.parseInt(emulator.substring(colon + 1)))
                    .setProjectId(project)
                    .build());
          } catch (IOException e) {
            // The mapping function cannot throw checked exceptions; on failure no client is
            // stored, so the project's next check tries again.
            throw new UncheckedIOException(e);
          }
        });
  }

  /** Stops the checks and closes the clients. */
  public void close() {
    // Interrupts running checks before the clients they use are closed.
    executorService.shutdownNow();
    adminClients.values().forEach(BigtableInstanceAdminClient::close);
    stackDriverClient.close();
  }
}
