package com.spotify.autoscaler.di;

import com.spotify.autoscaler.algorithm.Algorithm;
import com.spotify.autoscaler.algorithm.CPUAlgorithm;
import com.spotify.autoscaler.algorithm.StorageAlgorithm;
import com.spotify.autoscaler.client.StackdriverClient;
import com.spotify.autoscaler.metric.AutoscalerMetrics;
import dagger.Module;
import dagger.Provides;
import java.util.List;

@Module
public class AlgorithmModule {
  @Provides
  public List<Algorithm> algorithm(
      final StackdriverClient stackdriverClient, final AutoscalerMetrics autoscalerMetrics) {
    return List.of(
        new CPUAlgorithm(stackdriverClient, autoscalerMetrics),
        new StorageAlgorithm(stackdriverClient, autoscalerMetrics));
  }
}
