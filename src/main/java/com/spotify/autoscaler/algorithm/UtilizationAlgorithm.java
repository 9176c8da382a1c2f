/*
 * Scales the current node count by the ratio of a measured utilisation to its target. The injected
 * functions read the value and the target from the cluster, logUtilization stores the value in the
 * matching log field, and kind labels both the metric and the reason text.
 */
package com.spotify.autoscaler.algorithm;

import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.ClusterResizeLogBuilder;
import com.spotify.autoscaler.metric.AutoscalerMetrics;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

/** Wants the nodes that bring one utilisation of the cluster (CPU, storage) to its target. */
public class UtilizationAlgorithm implements Algorithm {
  private final String kind;
  private final ToDoubleFunction<BigtableCluster> utilization;
  private final ToDoubleFunction<BigtableCluster> target;
  private final ObjDoubleConsumer<ClusterResizeLogBuilder> logUtilization;
  private final AutoscalerMetrics autoscalerMetrics;

  public UtilizationAlgorithm(
      final String kind,
      final ToDoubleFunction<BigtableCluster> utilization,
      final ToDoubleFunction<BigtableCluster> target,
      final ObjDoubleConsumer<ClusterResizeLogBuilder> logUtilization,
      final AutoscalerMetrics autoscalerMetrics) {
    this.kind = kind;
    this.utilization = utilization;
    this.target = target;
    this.logUtilization = logUtilization;
    this.autoscalerMetrics = autoscalerMetrics;
  }

  @Override
  public int calculateWantedNodes(
      final BigtableCluster cluster, final int currentNodes, final ClusterResizeLogBuilder log) {
    final double value = utilization.applyAsDouble(cluster);
    final double wantedValue = target.applyAsDouble(cluster);
    autoscalerMetrics.registerUtilization(cluster, kind, value);
    // Rounds up, e.g. 4 nodes at 0.9 against a target of 0.6 give ceil(6.0) = 6, and 0.7 gives
    // ceil(4.67) = 5.
    final int wanted = (int) Math.ceil(currentNodes * value / wantedValue);
    logUtilization.accept(log, value);
    // Autoscaler.check reads the log's last reason after each call, so this entry is the one it
    // records when it keeps this count.
    log.addResizeReason(
        String.format(
            "%s utilization %.3f on %d nodes, target %.3f: %d nodes",
            kind, value, currentNodes, wantedValue, wanted));
    return wanted;
  }
}
