/*
 * Parses a cluster's file entry on each call, takes the node count from resizedNodes once
 * UpdateCluster has set one, and turns a StatusRuntimeException into a gRPC error via answer.
 * Loads scale with nodes: a 3-node entry at 0.9 CPU resized to 6 reports 0.9 × 3 / 6 = 0.45.
 */
package com.spotify.autoscaler.stub;

import com.google.bigtable.admin.v2.BigtableInstanceAdminGrpc;
import com.google.bigtable.admin.v2.Cluster;
import com.google.bigtable.admin.v2.GetClusterRequest;
import com.google.longrunning.Operation;
import com.google.monitoring.v3.ListTimeSeriesRequest;
import com.google.monitoring.v3.ListTimeSeriesResponse;
import com.google.monitoring.v3.MetricServiceGrpc;
import com.google.monitoring.v3.Point;
import com.google.monitoring.v3.TimeInterval;
import com.google.monitoring.v3.TimeSeries;
import com.google.monitoring.v3.TypedValue;
import com.google.protobuf.Any;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Google's Bigtable instance admin and Cloud Monitoring APIs, which cannot be reached
 * here: a gRPC server of GetCluster, UpdateCluster and ListTimeSeries.
 *
 * <p>Its clusters come from a properties file, read again on every call, with a line a cluster:
 * {@code project/instance/cluster = nodes, cpu load, storage utilisation}. A resized cluster keeps
 * its new node count here, and its loads are the file's spread over the nodes that it has now.
 *
 * <p>Usage: {@code GoogleCloudStub <port> <properties file>}.
 */
public final class GoogleCloudStub implements AutoCloseable {
  private static final Pattern FILTER_TERM = Pattern.compile("([\\w.]+)\\s*=\\s*\"([^\"]*)\"");

  private final Path file;
  private final Map<String, Integer> resizedNodes = new ConcurrentHashMap<>();
  private final Server server;

  public GoogleCloudStub(final int port, final Path file) throws IOException {
    this.file = file;
    this.server =
        ServerBuilder.forPort(port).addService(new Admin()).addService(new Monitoring()).build();
    server.start();
  }

  public static void main(final String[] args) throws Exception {
    try (GoogleCloudStub stub =
        new GoogleCloudStub(Integer.parseInt(args[0]), Paths.get(args[1]))) {
      System.out.println("Serving the clusters of " + args[1] + " on port " + args[0]);
      stub.server.awaitTermination();
    }
  }

  @Override
  public void close() {
    server.shutdownNow();
  }

  /** The file's nodes, CPU load and storage utilisation of a cluster, by its resource name. */
  private double[] fileEntry(final String clusterName) {
    final Properties clusters = new Properties();
    try (Reader reader = Files.newBufferedReader(file)) {
      clusters.load(reader);
    } catch (IOException e) {
      throw Status.INTERNAL.withDescription(e.toString()).asRuntimeException();
    }
    final String entry =
        clusters.getProperty(clusterName.replaceAll("(projects|instances|clusters)/", ""));
    if (entry == null) {
      throw Status.NOT_FOUND
          .withDescription("Cluster not found: " + clusterName)
          .asRuntimeException();
    }
    final String[] values = entry.split(",");
    final double[] numbers = new double[values.length];
    for (int i = 0; i < values.length; i++) {
      numbers[i] = Double.parseDouble(values[i].trim());
    }
    return numbers;
  }

  private int currentNodes(final String clusterName, final double[] entry) {
    return resizedNodes.getOrDefault(clusterName, (int) entry[0]);
  }

  private Cluster cluster(final String name) {
    // The state is always READY here, unlike Bigtable, which also reports states such as RESIZING.
    return Cluster.newBuilder()
        .setName(name)
        .setServeNodes(currentNodes(name, fileEntry(name)))
        .setState(Cluster.State.READY)
        .build();
  }

  private static <T> void answer(final StreamObserver<T> observer, final Supplier<T> answer) {
    try {
      observer.onNext(answer.get());
      observer.onCompleted();
    } catch (StatusRuntimeException e) {
      observer.onError(e);
    }
  }

  private final class Admin extends BigtableInstanceAdminGrpc.BigtableInstanceAdminImplBase {
    @Override
    public void getCluster(
        final GetClusterRequest request, final StreamObserver<Cluster> observer) {
      answer(observer, () -> cluster(request.getName()));
    }

    /** Resizes at once: the answer is a done operation that carries the resized cluster. */
    @Override
    public void updateCluster(final Cluster request, final StreamObserver<Operation> observer) {
      answer(
          observer,
          () -> {
            fileEntry(request.getName());
            resizedNodes.put(request.getName(), request.getServeNodes());
            // Done at once, unlike the real UpdateCluster, whose long-running operation is usually
            // still running when returned.
            return Operation.newBuilder()
                .setName("operations/" + request.getName())
                .setDone(true)
                .setResponse(Any.pack(cluster(request.getName())))
                .build();
          });
    }
  }

  private final class Monitoring extends MetricServiceGrpc.MetricServiceImplBase {
    @Override
    public void listTimeSeries(
        final ListTimeSeriesRequest request,
        final StreamObserver<ListTimeSeriesResponse> observer) {
      answer(
          observer,
          () -> {
            final Map<String, String> filter = new HashMap<>();
            final Matcher term = FILTER_TERM.matcher(request.getFilter());
            while (term.find()) {
              filter.put(term.group(1), term.group(2));
            }
            final String type = filter.getOrDefault("metric.type", "");
            final int column =
                type.endsWith("/cpu_load") ? 1 : type.endsWith("/storage_utilization") ? 2 : 0;
            final ListTimeSeriesResponse.Builder response = ListTimeSeriesResponse.newBuilder();
            if (column == 0) {
              return response.build();
            }
            final String name =
                request.getName()
                    + "/instances/"
                    + filter.get("resource.label.instance")
                    + "/clusters/"
                    + filter.get("resource.label.cluster");
            final double[] entry = fileEntry(name);
            // Gives one point at the request's end time and ignores the interval start and any
            // aggregation, unlike Cloud Monitoring.
            final double value = entry[column] * entry[0] / currentNodes(name, entry);
            return response
                .addTimeSeries(
                    TimeSeries.newBuilder()
                        .addPoints(
                            Point.newBuilder()
                                .setInterval(
                                    TimeInterval.newBuilder()
                                        .setEndTime(request.getInterval().getEndTime()))
                                .setValue(TypedValue.newBuilder().setDoubleValue(value))))
                .build();
          });
    }
  }
}
