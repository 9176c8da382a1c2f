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
}
