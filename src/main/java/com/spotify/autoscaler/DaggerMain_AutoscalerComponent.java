/*
 * Wires the autoscaler's object graph and hands out a configured Application. The builder collects
 * or defaults five modules, and the constructor stores them and creates memoized providers for the
 * Stackdriver client, config, database, metric registry and JSON mapper. configure() then builds
 * the Autoscaler, the HTTP server with its three endpoints, and the metrics reporter by calling
 * module methods directly. Objects behind the memoized providers are built once per component and
 * shared by every part of the graph, and everything else is rebuilt on each configure() call.
 */
package com.spotify.autoscaler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.spotify.autoscaler.algorithm.Algorithm;
import com.spotify.autoscaler.api.ClusterResources;
import com.spotify.autoscaler.api.DeclarativeAutoscalerController;
import com.spotify.autoscaler.api.Endpoint;
import com.spotify.autoscaler.api.HealthCheck;
import com.spotify.autoscaler.client.StackdriverClient;
import com.spotify.autoscaler.db.Database;
import com.spotify.autoscaler.di.AlgorithmModule;
import com.spotify.autoscaler.di.AlgorithmModule_AlgorithmFactory;
import com.spotify.autoscaler.di.AutoscalerExecutorModule;
import com.spotify.autoscaler.di.AutoscalerExecutorModule_AutoscalerExecutorServiceFactory;
import com.spotify.autoscaler.di.ClusterFilterModule;
import com.spotify.autoscaler.di.ClusterFilterModule_ClusterFilterFactory;
import com.spotify.autoscaler.di.ConfigModule;
import com.spotify.autoscaler.di.ConfigModule_ConfigFactory;
import com.spotify.autoscaler.di.DatabaseModule;
import com.spotify.autoscaler.di.DatabaseModule_DatabaseFactory;
import com.spotify.autoscaler.di.HttpServerModule;
import com.spotify.autoscaler.di.HttpServerModule_InitializeServerFactory;
import com.spotify.autoscaler.di.HttpServerModule_ResourceConfigFactory;
import com.spotify.autoscaler.di.MetricsModule;
import com.spotify.autoscaler.di.MetricsModule_FastForwardReporterFactory;
import com.spotify.autoscaler.di.MetricsModule_InitializeMetricsFactory;
import com.spotify.autoscaler.di.MetricsModule_RegistryFactory;
import com.spotify.autoscaler.di.ObjectMapperModule;
import com.spotify.autoscaler.di.ObjectMapperModule_MapperFactory;
import com.spotify.autoscaler.di.StackdriverModule;
import com.spotify.autoscaler.di.StackdriverModule_StackdriverClientFactory;
import com.spotify.autoscaler.filters.ClusterFilter;
import com.spotify.autoscaler.metric.AutoscalerMetrics;
import com.spotify.metrics.core.SemanticMetricRegistry;
import com.spotify.metrics.ffwd.FastForwardReporter;
import com.typesafe.config.Config;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Provider;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

public final class DaggerMain_AutoscalerComponent implements Main.AutoscalerComponent {
  /**
   * Only modules whose values need a module instance are stored here and used by the private get
   * methods; the config, database, Stackdriver and object mapper modules are not stored, and their
   * factories are created without a module instance.
   */
  private final AutoscalerExecutorModule autoscalerExecutorModule;

  private final MetricsModule metricsModule;

  private final ClusterFilterModule clusterFilterModule;

  private final AlgorithmModule algorithmModule;

  private final HttpServerModule httpServerModule;

  /**
   * Provider fields are not final because initialize() assigns them after the module fields. Each
   * one wraps its factory in DoubleCheck, so the value is built on the first get() and reused
   * afterwards.
   */
  private Provider<StackdriverClient> stackdriverClientProvider;

  private Provider<Config> configProvider;

  private Provider<Database> databaseProvider;

  private Provider<SemanticMetricRegistry> registryProvider;

  private Provider<ObjectMapper> mapperProvider;

  private DaggerMain_AutoscalerComponent(
      HttpServerModule httpServerModuleParam,
      MetricsModule metricsModuleParam,
      ClusterFilterModule clusterFilterModuleParam,
      AutoscalerExecutorModule autoscalerExecutorModuleParam,
      AlgorithmModule algorithmModuleParam) {
    this.autoscalerExecutorModule = autoscalerExecutorModuleParam;
    this.metricsModule = metricsModuleParam;
    this.clusterFilterModule = clusterFilterModuleParam;
    this.algorithmModule = algorithmModuleParam;
    this.httpServerModule = httpServerModuleParam;
    initialize(httpServerModuleParam, metricsModuleParam, clusterFilterModuleParam, autoscalerExecutorModuleParam, algorithmModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as builder().build() with no modules set, so all five modules come from their default
   * constructors.
   */
  public static Main.AutoscalerComponent create() {
    return new Builder().build();
  }

  /**
   * Calls the metrics module on every use, passing the shared registry and database. getAutoscaler
   * reaches this twice, once directly and once through getListOfAlgorithm, so the Autoscaler and
   * the algorithm list each receive the result of a separate call.
   */
  private AutoscalerMetrics getAutoscalerMetrics() {
    return MetricsModule_InitializeMetricsFactory.initializeMetrics(metricsModule, registryProvider.get(), databaseProvider.get());
  }

  private ClusterFilter getClusterFilter() {
    return ClusterFilterModule_ClusterFilterFactory.clusterFilter(clusterFilterModule, configProvider.get());
  }

  private List<Algorithm> getListOfAlgorithm() {
    return AlgorithmModule_AlgorithmFactory.algorithm(algorithmModule, stackdriverClientProvider.get(), getAutoscalerMetrics());
  }

  private Autoscaler getAutoscaler() {
    // Arguments are evaluated left to right: the executor from the executor module on each call,
    // then the shared client and database, then freshly obtained metrics, filter and algorithm
    // list.
    return new Autoscaler(AutoscalerExecutorModule_AutoscalerExecutorServiceFactory.autoscalerExecutorService(autoscalerExecutorModule), stackdriverClientProvider.get(), databaseProvider.get(), getAutoscalerMetrics(), getClusterFilter(), getListOfAlgorithm());
  }

  private ClusterResources getClusterResources() {
    return new ClusterResources(databaseProvider.get(), mapperProvider.get());
  }

  private HealthCheck getHealthCheck() {
    return new HealthCheck(databaseProvider.get());
  }

  private DeclarativeAutoscalerController getDeclarativeAutoscalerController() {
    return new DeclarativeAutoscalerController(databaseProvider.get());
  }

  private Set<Endpoint> getSetOfEndpoint() {
    // The endpoint set always holds exactly these three resources, each built fresh around the
    // shared database; ImmutableSet keeps them in this insertion order.
    return ImmutableSet.<Endpoint>of(getClusterResources(), getHealthCheck(), getDeclarativeAutoscalerController());
  }

  private ResourceConfig getResourceConfig() {
    return HttpServerModule_ResourceConfigFactory.resourceConfig(httpServerModule, configProvider.get(), getSetOfEndpoint());
  }

  private HttpServer getHttpServer() {
    // The resource config comes from the shared config and the endpoint set, and it is handed,
    // with the same config, to the server module.
    return HttpServerModule_InitializeServerFactory.initializeServer(httpServerModule, configProvider.get(), getResourceConfig());
  }

  private FastForwardReporter getFastForwardReporter() {
    // Takes the same memoized registry that getAutoscalerMetrics passes to the metrics module, so
    // the reporter and AutoscalerMetrics work on one registry instance.
    return MetricsModule_FastForwardReporterFactory.fastForwardReporter(metricsModule, configProvider.get(), registryProvider.get());
  }

  private void initialize(final HttpServerModule httpServerModuleParam, final MetricsModule metricsModuleParam, final ClusterFilterModule clusterFilterModuleParam, final AutoscalerExecutorModule autoscalerExecutorModuleParam, final AlgorithmModule algorithmModuleParam) {
    this.stackdriverClientProvider = DoubleCheck.provider(StackdriverModule_StackdriverClientFactory.create());
    // configProvider must be assigned before databaseProvider, because the database factory is
    // created with the configProvider reference as it stands at this point; swapping the lines
    // would hand it null.
    this.configProvider = DoubleCheck.provider(ConfigModule_ConfigFactory.create());
    this.databaseProvider = DoubleCheck.provider(DatabaseModule_DatabaseFactory.create(configProvider));
    this.registryProvider = DoubleCheck.provider(MetricsModule_RegistryFactory.create());
    this.mapperProvider = DoubleCheck.provider(ObjectMapperModule_MapperFactory.create());
  }

  @Override
  public Application configure() {
    // Each call builds a new Autoscaler, HTTP server and reporter, while the memoized client,
    // config, database, registry and mapper are reused. Optional.of always marks the reporter as
    // present and throws NullPointerException if the module returns null.
    return new Application(getAutoscaler(), getHttpServer(), Optional.<FastForwardReporter>of(getFastForwardReporter()));
  }

  /**
   * Collects module instances before the component exists; setters reject null with
   * NullPointerException and return the builder for chaining.
   */
  public static final class Builder {
    private HttpServerModule httpServerModule;

    private MetricsModule metricsModule;

    private ClusterFilterModule clusterFilterModule;

    private AutoscalerExecutorModule autoscalerExecutorModule;

    private AlgorithmModule algorithmModule;

    private Builder() {
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder configModule(ConfigModule configModule) {
      // The argument is still null-checked even though it is then discarded.
      Preconditions.checkNotNull(configModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder databaseModule(DatabaseModule databaseModule) {
      Preconditions.checkNotNull(databaseModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder stackdriverModule(StackdriverModule stackdriverModule) {
      Preconditions.checkNotNull(stackdriverModule);
      return this;
    }

    public Builder httpServerModule(HttpServerModule httpServerModule) {
      // Storing the checked value means a later build() uses this instance instead of a default
      // HttpServerModule.
      this.httpServerModule = Preconditions.checkNotNull(httpServerModule);
      return this;
    }

    public Builder metricsModule(MetricsModule metricsModule) {
      this.metricsModule = Preconditions.checkNotNull(metricsModule);
      return this;
    }

    public Builder clusterFilterModule(ClusterFilterModule clusterFilterModule) {
      this.clusterFilterModule = Preconditions.checkNotNull(clusterFilterModule);
      return this;
    }

    public Builder autoscalerExecutorModule(
        AutoscalerExecutorModule autoscalerExecutorModule) {
      this.autoscalerExecutorModule = Preconditions.checkNotNull(autoscalerExecutorModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder objectMapperModule(ObjectMapperModule objectMapperModule) {
      Preconditions.checkNotNull(objectMapperModule);
      return this;
    }

    public Builder algorithmModule(AlgorithmModule algorithmModule) {
      this.algorithmModule = Preconditions.checkNotNull(algorithmModule);
      return this;
    }

    /**
     * Any module left unset is created with its no-arg constructor, so build() works with no
     * setters called; passing a module replaces only that one default.
     */
    public Main.AutoscalerComponent build() {
      if (httpServerModule == null) {
        this.httpServerModule = new HttpServerModule();
      }
      if (metricsModule == null) {
        this.metricsModule = new MetricsModule();
      }
      if (clusterFilterModule == null) {
        this.clusterFilterModule = new ClusterFilterModule();
      }
      if (autoscalerExecutorModule == null) {
        this.autoscalerExecutorModule = new AutoscalerExecutorModule();
      }
      if (algorithmModule == null) {
        this.algorithmModule = new AlgorithmModule();
      }
      return new DaggerMain_AutoscalerComponent(httpServerModule, metricsModule, clusterFilterModule, autoscalerExecutorModule, algorithmModule);
    }
  }
}
