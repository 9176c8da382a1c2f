package com.spotify.autoscaler.filters;

import com.spotify.autoscaler.db.BigtableCluster;
import java.util.regex.Pattern;

/** Whether this service handles a cluster: a pattern that "project/instance/cluster" matches. */
public class ClusterFilter {
  private final Pattern pattern;

  public ClusterFilter(final String pattern) {
    this.pattern = Pattern.compile(pattern);
  }

  public boolean match(final BigtableCluster cluster) {
    return pattern
        .matcher(cluster.projectId() + "/" + cluster.instanceId() + "/" + cluster.clusterId())
        .matches();
  }
}
