/*
 * Wires the metrics: one @Singleton SemanticMetricRegistry, the AutoscalerMetrics that register on
 * it, and a FastForwardReporter sending that same registry to ffwd.
 */
package com.spotify.autoscaler.di;

import com.spotify.autoscaler.db.Database;
import com.spotify.autoscaler.metric.AutoscalerMetrics;
import com.spotify.metrics.core.MetricId;
import com.spotify.metrics.core.SemanticMetricRegistry;
import com.spotify.metrics.ffwd.FastForwardReporter;
import com.typesafe.config.Config;
import dagger.Module;
import dagger.Provides;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;
import javax.inject.Singleton;

@Module
public class MetricsModule {
  @Provides
  @Singleton
  public static SemanticMetricRegistry registry() {
    return new SemanticMetricRegistry();
  }

  /**
   * Unscoped: each injection builds a new AutoscalerMetrics on the shared registry.
   */
  @Provides
  public AutoscalerMetrics initializeMetrics(
      final SemanticMetricRegistry registry, final Database database) {
    return new AutoscalerMetrics(registry, database);
  }

  /** A reporter of the registry to the configured ffwd agent; the application starts it. */
  @Provides
  public FastForwardReporter fastForwardReporter(
      final Config config, final SemanticMetricRegistry registry) {
    try {
      // Every metric id gets the bigtable-autoscaler prefix; ffwd.interval is a config duration,
      // so a value of 30s is scheduled as 30000 ms.
      return FastForwardReporter.forRegistry(registry)
          .host(config.getString("ffwd.host"))
          .port(config.getInt("ffwd.port"))
          .prefix(MetricId.build("bigtable-autoscaler"))
          .schedule(TimeUnit.MILLISECONDS, config.getDuration("ffwd.interval").toMillis())
          .build();
    } catch (IOException e) {
      // build() declares IOException, which a Dagger @Provides method may not throw, so it is
      // rethrown unchecked.
      throw new UncheckedIOException(e);
    }
  }
}
