/*
 * One autoscale row: the settings a user registers, plus the run state the autoscaler keeps (last
 * check, change, failure and its count, error code). Database.upsert writes only the settings; the
 * run state changes through clusterChecked, reportFailure and setLastChange.
 */
package com.spotify.autoscaler.db;

import io.norberg.automatter.AutoMatter;
import java.time.Instant;
import java.util.Optional;

/** A registered Bigtable cluster: its autoscaling settings and the state of its last checks. */
@AutoMatter
public interface BigtableCluster {
  String projectId();

  String instanceId();

  String clusterId();

  int minNodes();

  int maxNodes();

  double cpuTarget();

  double storageTarget();

  Optional<Instant> lastChange();

  Optional<Instant> lastCheck();

  boolean enabled();

  Optional<Integer> overloadStep();

  Optional<Instant> lastFailure();

  Optional<String> lastFailureMessage();

  int consecutiveFailureCount();

  int minNodesOverride();

  Optional<ErrorCode> errorCode();

  Optional<String> extraEnabledAlgorithms();
}
