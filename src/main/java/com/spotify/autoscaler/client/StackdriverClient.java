/*
 * Reads the largest point of a Bigtable cluster metric from Cloud Monitoring over the five minutes
 * before the call, for CPU load and storage utilisation. All reads share one lazily built
 * MetricServiceClient. Its creation and close are synchronized, so concurrent checks build only
 * one client, and close does nothing when no read ever happened.
 */
package com.spotify.autoscaler.client;

import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.cloud.monitoring.v3.MetricServiceClient;
import com.google.cloud.monitoring.v3.MetricServiceSettings;
import com.google.monitoring.v3.ListTimeSeriesRequest;
import com.google.monitoring.v3.Point;
import com.google.monitoring.v3.ProjectName;
import com.google.monitoring.v3.TimeInterval;
import com.google.monitoring.v3.TimeSeries;
import com.google.protobuf.util.Timestamps;
import com.spotify.autoscaler.db.BigtableCluster;
import io.grpc.ManagedChannelBuilder;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

/**
 * Reads a cluster's load from Cloud Monitoring. With {@code STACKDRIVER_EMULATOR_HOST=host:port}
 * set, it talks plaintext, without credentials, to that address.
 */
public class StackdriverClient implements AutoCloseable {
  private static final String CPU_LOAD = "bigtable.googleapis.com/cluster/cpu_load";
  private static final String STORAGE_UTILIZATION =
      "bigtable.googleapis.com/cluster/storage_utilization";
  private static final Duration WINDOW = Duration.ofMinutes(5);

  private MetricServiceClient client;

  /** The largest CPU load of the cluster over the last minutes. */
  public double getCpuLoad(final BigtableCluster cluster) {
    return getMaxValue(cluster, CPU_LOAD);
  }

  /** The largest storage utilisation of the cluster over the last minutes. */
  public double getStorageUtilization(final BigtableCluster cluster) {
    return getMaxValue(cluster, STORAGE_UTILIZATION);
  }

  private double getMaxValue(final BigtableCluster cluster, final String metricType) {
    final long now = System.currentTimeMillis();
    final ListTimeSeriesRequest request =
        ListTimeSeriesRequest.newBuilder()
            .setName(ProjectName.of(cluster.projectId()).toString())
            .setFilter(
                String.format(
                    "metric.type=\"%s\" AND resource.label.instance=\"%s\" "
                        + "AND resource.label.cluster=\"%s\"",
                    metricType, cluster.instanceId(), cluster.clusterId()))
            .setInterval(
                TimeInterval.newBuilder()
                    .setStartTime(Timestamps.fromMillis(now - WINDOW.toMillis()))
                    .setEndTime(Timestamps.fromMillis(now)))
            .setView(ListTimeSeriesRequest.TimeSeriesView.FULL)
            .build();
    // -1 marks that no point was read; with at least one non-negative point, max becomes that
    // point or higher.
    double max = -1;
    // iterateAll walks every page of the response, so series split across pages are all counted.
    for (final TimeSeries series : client().listTimeSeries(request).iterateAll()) {
      for (final Point point : series.getPointsList()) {
        max = Math.max(max, point.getValue().getDoubleValue());
      }
    }
    if (max < 0) {
      // With no data in the window the read fails rather than reporting zero load.
      throw new IllegalStateException("No " + metricType + " points for " + cluster);
    }
    return max;
  }

  private synchronized MetricServiceClient client() {
    if (client == null) {
      final MetricServiceSettings.Builder settings = MetricServiceSettings.newBuilder();
      final String emulator = System.getenv("STACKDRIVER_EMULATOR_HOST");
      // The emulator path switches to plaintext gRPC and no credentials; without it, the library's
      // default endpoint and credentials apply.
      if (emulator != null) {
        settings
            .setTransportChannelProvider(
                InstantiatingGrpcChannelProvider.newBuilder()
                    .setEndpoint(emulator)
                    .setChannelConfigurator(ManagedChannelBuilder::usePlaintext)
                    .build())
            .setCredentialsProvider(NoCredentialsProvider.create());
      }
      try {
        client = MetricServiceClient.create(settings.build());
      } catch (IOException e) {
        // Wrapped unchecked; the field stays null, so the next read tries to build the client
        // again.
        throw new UncheckedIOException(e);
      }
    }
    return client;
  }

  @Override
  public synchronized void close() {
    if (client != null) {
      client.close();
    }
  }
}
