package com.spotify.autoscaler.db;

import io.norberg.automatter.AutoMatter;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;

/** One resize that the autoscaler tried on a cluster, with the settings and loads behind it. */
@AutoMatter
public interface ClusterResizeLog {
  Date timestamp();

  String projectId();

  String instanceId();

  String clusterId();

  int minNodes();

  int maxNodes();

  int minNodesOverride();

  double cpuTarget();

  double storageTarget();

  Optional<Integer> overloadStep();

  int currentNodes();

  int targetNodes();

  double cpuUtilization();

  double storageUtilization();

  boolean success();

  @Nullable
  String resizeReason();

  List<String> resizeReasons();

  Optional<String> errorMessage();
}
