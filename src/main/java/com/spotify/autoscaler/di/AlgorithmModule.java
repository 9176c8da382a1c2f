/*
 * Supplies the autoscaler's two scaling rules to Dagger, CPU and storage, as UtilizationAlgorithm
 * instances built alike: each pairs a StackdriverClient reading with the cluster's matching target
 * and the resize-log field it fills, under the rule's name.
 */
package com.spotify.autoscaler.di;

import com.spotify.autoscaler.algorithm.Algorithm;
import com.spotify.autoscaler.algorithm.UtilizationAlgorithm;
import com.spotify.autoscaler.client.StackdriverClient;
import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.ClusterResizeLogBuilder;
import com.spotify.autoscaler.metric.AutoscalerMetrics;
import dagger.Module;
import dagger.Provides;
import java.util.List;

@Module
public class AlgorithmModule {
  /** The CPU rule and the storage rule. */
  @Provides
  public List<Algorithm> algorithm(
      final StackdriverClient stackdriverClient, final AutoscalerMetrics autoscalerMetrics) {
    // List.of gives a fixed, unmodifiable list in this order, and both rules share the injected
    // AutoscalerMetrics.
    return List.of(
        new UtilizationAlgorithm(
            "cpu",
            stackdriverClient::getCpuLoad,
            BigtableCluster::cpuTarget,
            ClusterResizeLogBuilder::cpuUtilization,
            autoscalerMetrics),
        new UtilizationAlgorithm(
            "storage",
            stackdriverClient::getStorageUtilization,
            BigtableCluster::storageTarget,
            ClusterResizeLogBuilder::storageUtilization,
            autoscalerMetrics));
  }
}
