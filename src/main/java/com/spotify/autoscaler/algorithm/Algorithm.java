package com.spotify.autoscaler.algorithm;

import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.ClusterResizeLogBuilder;

/** A rule that says how many nodes a cluster wants. */
public interface Algorithm {
  /**
   * The node count that this algorithm wants for the cluster; its utilisation and its reason go
   * into the log.
   */
  int calculateWantedNodes(BigtableCluster cluster, int currentNodes, ClusterResizeLogBuilder log);

  /** The nodes that bring a utilisation measured on {@code currentNodes} to the target. */
  static int nodesForTarget(final int currentNodes, final double utilization, final double target) {
    return (int) Math.ceil(currentNodes * utilization / target);
  }
}
