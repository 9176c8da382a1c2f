/*
 * Builds the Grizzly server that serves every Endpoint in the Dagger set as a Jersey resource.
 */
package com.spotify.autoscaler.di;

import com.spotify.autoscaler.api.Endpoint;
import com.typesafe.config.Config;
import dagger.Module;
import dagger.Provides;
import java.net.URI;
import java.util.Set;
import javax.ws.rs.core.UriBuilder;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

@Module
public class HttpServerModule {
  @Provides
  public ResourceConfig resourceConfig(final Config config, final Set<Endpoint> endpoints) {
    // Registering instances keeps Jersey on the objects Dagger built, with their dependencies
    // already injected.
    return new ResourceConfig().registerInstances(endpoints.toArray());
  }

  /** A server on the configured port, not started yet. */
  @Provides
  public HttpServer initializeServer(final Config config, final ResourceConfig resourceConfig) {
    final URI uri = UriBuilder.fromUri("http://0.0.0.0/").port(config.getInt("http.port")).build();
    return GrizzlyHttpServerFactory.createHttpServer(uri, resourceConfig, false);
  }
}
