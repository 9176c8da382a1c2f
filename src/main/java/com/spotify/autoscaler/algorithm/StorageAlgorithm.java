package com.spotify.autoscaler.algorithm;

import com.spotify.autoscaler.client.StackdriverClient;
import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.ClusterResizeLogBuilder;
import com.spotify.autoscaler.metric.AutoscalerMetrics;

/** Wants the nodes that bring the storage utilisation to the cluster's storage target. */
public class StorageAlgorithm implements Algorithm {
  private final StackdriverClient stackdriverClient;
  private final AutoscalerMetrics autoscalerMetrics;

  public StorageAlgorithm(
      final StackdriverClient stackdriverClient, final AutoscalerMetrics autoscalerMetrics) {
    this.stackdriverClient = stackdriverClient;
    this.autoscalerMetrics = autoscalerMetrics;
  }

  @Override
  public int calculateWantedNodes(
      final BigtableCluster cluster, final int currentNodes, final ClusterResizeLogBuilder log) {
    final double utilization = stackdriverClient.getStorageUtilization(cluster);
    autoscalerMetrics.registerUtilization(cluster, "storage", utilization);
    final int wanted = Algorithm.nodesForTarget(currentNodes, utilization, cluster.storageTarget());
    log.storageUtilization(utilization)
        .addResizeReason(
            String.format(
                "Storage utilization %.3f on %d nodes, target %.3f: %d nodes",
                utilization, currentNodes, cluster.storageTarget(), wanted));
    return wanted;
  }
}
