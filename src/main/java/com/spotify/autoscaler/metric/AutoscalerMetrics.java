/*
 * Keeps the autoscaler's metrics on a SemanticMetricRegistry: meters for checks, resizes and
 * failures, two gauges asking the Database for cluster counts on every read, and a last-value
 * gauge per cluster and utilisation kind, all registered through getOrAdd so an existing metric is
 * reused.
 */
package com.spotify.autoscaler.metric;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.Database;
import com.spotify.metrics.core.MetricId;
import com.spotify.metrics.core.SemanticMetricBuilder;
import com.spotify.metrics.core.SemanticMetricRegistry;
import java.util.function.Supplier;

/**
 * The autoscaler's metrics on the registry that the ffwd reporter sends. Several instances may
 * share one registry: each metric is registered once.
 */
public class AutoscalerMetrics {
  /**
   * Static ids, so every instance marks the same meters and their counts add up.
   */
  private static final MetricId CHECKS = MetricId.build().tagged("what", "cluster-checks");
  private static final MetricId RESIZES = MetricId.build().tagged("what", "cluster-resizes");
  private static final MetricId FAILURES = MetricId.build().tagged("what", "cluster-failures");

  private final SemanticMetricRegistry registry;

  public AutoscalerMetrics(final SemanticMetricRegistry registry, final Database database) {
    this.registry = registry;
    // getOrAdd keeps the gauge first registered under each id; later instances add none.
    gauge(MetricId.build().tagged("what", "enabled-clusters"), database::getEnabledClusterCount);
    gauge(MetricId.build().tagged("what", "failing-clusters"), database::getFailingClusterCount);
  }

  public void markCheck() {
    registry.meter(CHECKS).mark();
  }

  public void markResize() {
    registry.meter(RESIZES).mark();
  }

  public void markFailure() {
    registry.meter(FAILURES).mark();
  }

  /** Records the latest utilisation of a kind ("cpu", "storage") that was read for a cluster. */
  public void registerUtilization(
      final BigtableCluster cluster, final String kind, final double utilization) {
    // One series per cluster and kind: kind cpu on p/i/c is tagged what=cpu-utilization,
    // project-id=p, instance-id=i, cluster-id=c. The LastValue is made once and then overwritten,
    // so only the latest reading is reported.
    final MetricId id =
        MetricId.build()
            .tagged(
                "what", kind + "-utilization",
                "project-id", cluster.projectId(),
                "instance-id", cluster.instanceId())
            .tagged("cluster-id", cluster.clusterId());
    ((LastValue) registry.getOrAdd(id, builder(LastValue.class, LastValue::new))).value =
        utilization;
  }

  private void gauge(final MetricId id, final Gauge<Long> gauge) {
    registry.getOrAdd(id, builder(Gauge.class, () -> gauge));
  }

  /**
   * newMetric runs only when the id is free; isInstance decides whether an existing metric may be
   * returned.
   */
  private static <T extends Metric> SemanticMetricBuilder<T> builder(
      final Class<? super T> type, final Supplier<T> create) {
    return new SemanticMetricBuilder<T>() {
      @Override
      public T newMetric() {
        return create.get();
      }

      @Override
      public boolean isInstance(final Metric metric) {
        return type.isInstance(metric);
      }
    };
  }

  /**
   * volatile makes a write on a check thread visible to the reporter; the gauge reads 0.0 before
   * any write.
   */
  private static final class LastValue implements Gauge<Double> {
    private volatile double value;

    @Override
    public Double getValue() {
      return value;
    }
  }
}
