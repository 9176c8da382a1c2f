/*
 * Builds Autoscaler instances for Dagger from six dependencies: an executor, a Stackdriver client,
 * a database, metrics, a cluster filter and the list of algorithms. The providers are stored at
 * construction and are only asked for values when get() runs, so the dependencies can be built on
 * demand. newInstance() takes the values directly when they already exist.
 */
package com.spotify.autoscaler;

import com.spotify.autoscaler.algorithm.Algorithm;
import com.spotify.autoscaler.client.StackdriverClient;
import com.spotify.autoscaler.db.Database;
import com.spotify.autoscaler.filters.ClusterFilter;
import com.spotify.autoscaler.metric.AutoscalerMetrics;

import dagger.internal.Factory;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class Autoscaler_Factory implements Factory<Autoscaler> {
  private final Provider<ExecutorService> executorServiceProvider;

  private final Provider<StackdriverClient> stackDriverClientProvider;

  private final Provider<Database> databaseProvider;

  private final Provider<AutoscalerMetrics> autoscalerMetricsProvider;

  private final Provider<ClusterFilter> filterProvider;

  /**
   * The algorithm list is passed whole; its order and contents come from whatever provider is
   * bound here.
   */
  private final Provider<List<Algorithm>> algorithmsProvider;

  public Autoscaler_Factory(Provider<ExecutorService> executorServiceProvider,
      Provider<StackdriverClient> stackDriverClientProvider,
      Provider<Database> databaseProvider,
      Provider<AutoscalerMetrics> autoscalerMetricsProvider,
      Provider<ClusterFilter> filterProvider,
      Provider<List<Algorithm>> algorithmsProvider) {
    this.executorServiceProvider = executorServiceProvider;
    this.stackDriverClientProvider = stackDriverClientProvider;
    this.databaseProvider = databaseProvider;
    this.autoscalerMetricsProvider = autoscalerMetricsProvider;
    this.filterProvider = filterProvider;
    this.algorithmsProvider = algorithmsProvider;
  }

  @Override
  public Autoscaler get() {
    // Providers are read in the order of the Autoscaler constructor's parameters, and each call
    // returns a new Autoscaler; whether the dependencies themselves are shared depends on how each
    // provider is scoped.
    return new Autoscaler(executorServiceProvider.get(),
        stackDriverClientProvider.get(),
        databaseProvider.get(),
        autoscalerMetricsProvider.get(),
        filterProvider.get(),
        algorithmsProvider.get());
  }

  public static Autoscaler_Factory create(Provider<ExecutorService> executorServiceProvider,
      Provider<StackdriverClient> stackDriverClientProvider,
      Provider<Database> databaseProvider,
      Provider<AutoscalerMetrics> autoscalerMetricsProvider,
      Provider<ClusterFilter> filterProvider,
      Provider<List<Algorithm>> algorithmsProvider) {
    return new Autoscaler_Factory(executorServiceProvider, stackDriverClientProvider, databaseProvider, autoscalerMetricsProvider, filterProvider, algorithmsProvider);
  }

  /**
   * Builds an Autoscaler straight from values already in hand, with no provider calls, passing the
   * arguments through in the same order.
   */
  public static Autoscaler newInstance(ExecutorService executorService,
      StackdriverClient stackDriverClient,
      Database database,
      AutoscalerMetrics autoscalerMetrics,
      ClusterFilter filter,
      List<Algorithm> algorithms) {
    return new Autoscaler(executorService, stackDriverClient, database, autoscalerMetrics, filter, algorithms);
  }
}
