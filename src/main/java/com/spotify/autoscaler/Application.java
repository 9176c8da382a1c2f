/*
 * Starts the HTTP server, then the metrics reporter when one is configured, then runs the
 * autoscaler on one scheduler thread; stop tears these down again. Because the scheduler has a
 * single thread and a fixed delay, autoscaler runs never overlap.
 */
package com.spotify.autoscaler;

import com.spotify.metrics.ffwd.FastForwardReporter;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.glassfish.grizzly.http.server.HttpServer;

/** The running service: the HTTP server, the metrics reporter and the autoscaler's runs. */
public class Application {
  private static final long RUN_DELAY_SECONDS = 5;

  private final Autoscaler autoscaler;
  private final HttpServer server;
  private final Optional<FastForwardReporter> reporter;
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

  public Application(
      final Autoscaler autoscaler,
      final HttpServer server,
      final Optional<FastForwardReporter> reporter) {
    this.autoscaler = autoscaler;
    this.server = server;
    this.reporter = reporter;
  }

  public void start() throws IOException {
    server.start();
    reporter.ifPresent(FastForwardReporter::start);
    // The first run starts at once; each later run starts five seconds after the previous one
    // returns, however long that run took.
    scheduler.scheduleWithFixedDelay(autoscaler, 0, RUN_DELAY_SECONDS, TimeUnit.SECONDS);
  }

  public void stop() {
    scheduler.shutdownNow();
    server.shutdownNow();
    reporter.ifPresent(FastForwardReporter::stop);
    autoscaler.close();
  }
}
