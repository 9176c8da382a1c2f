/*
 * Builds Application instances for Dagger, either from three providers or from values the caller
 * already has. get() pulls an Autoscaler, an HttpServer and an optional FastForwardReporter from
 * the providers and passes them to the Application constructor. create() wraps the providers, and
 * newInstance() skips them.
 */
package com.spotify.autoscaler;

import com.spotify.metrics.ffwd.FastForwardReporter;

import dagger.internal.Factory;

import java.util.Optional;

import javax.inject.Provider;

import org.glassfish.grizzly.http.server.HttpServer;

public final class Application_Factory implements Factory<Application> {
  private final Provider<Autoscaler> autoscalerProvider;

  private final Provider<HttpServer> serverProvider;

  private final Provider<Optional<FastForwardReporter>> reporterProvider;

  public Application_Factory(Provider<Autoscaler> autoscalerProvider,
      Provider<HttpServer> serverProvider,
      Provider<Optional<FastForwardReporter>> reporterProvider) {
    this.autoscalerProvider = autoscalerProvider;
    this.serverProvider = serverProvider;
    this.reporterProvider = reporterProvider;
  }

  @Override
  public Application get() {
    // Each call asks every provider in turn and builds a new Application; no instance is kept
    // between calls.
    return new Application(autoscalerProvider.get(), serverProvider.get(), reporterProvider.get());
  }

  public static Application_Factory create(Provider<Autoscaler> autoscalerProvider,
      Provider<HttpServer> serverProvider,
      Provider<Optional<FastForwardReporter>> reporterProvider) {
    return new Application_Factory(autoscalerProvider, serverProvider, reporterProvider);
  }

  public static Application newInstance(
      Autoscaler autoscaler,
      HttpServer server,
      Optional<FastForwardReporter> reporter) {
    return new Application(autoscaler, server, reporter);
  }
}
