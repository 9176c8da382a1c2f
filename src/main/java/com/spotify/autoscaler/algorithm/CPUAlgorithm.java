package com.spotify.autoscaler.algorithm;

import com.spotify.autoscaler.client.StackdriverClient;
import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.ClusterResizeLogBuilder;
import com.spotify.autoscaler.metric.AutoscalerMetrics;

/** Wants the nodes that bring the CPU load to the cluster's CPU target. */
public class CPUAlgorithm implements Algorithm {
  private final StackdriverClient stackdriverClient;
  private final AutoscalerMetrics autoscalerMetrics;

  public CPUAlgorithm(
      final StackdriverClient stackdriverClient, final AutoscalerMetrics autoscalerMetrics) {
    this.stackdriverClient = stackdriverClient;
    this.autoscalerMetrics = autoscalerMetrics;
  }

  @Override
  public int calculateWantedNodes(
      final BigtableCluster cluster, final int currentNodes, final ClusterResizeLogBuilder log) {
    final double load = stackdriverClient.getCpuLoad(cluster);
    autoscalerMetrics.registerUtilization(cluster, "cpu", load);
    final int wanted = Algorithm.nodesForTarget(currentNodes, load, cluster.cpuTarget());
    log.cpuUtilization(load)
        .addResizeReason(
            String.format(
                "CPU load %.3f on %d nodes, target %.3f: %d nodes",
                load, currentNodes, cluster.cpuTarget(), wanted));
    return wanted;
  }
}
