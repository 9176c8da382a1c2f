/*
 * Makes a fixed pool of eight threads for cluster checks; the method is unscoped, so each
 * injection gets a new pool.
 */
package com.spotify.autoscaler.di;

import dagger.Module;
import dagger.Provides;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Module
public class AutoscalerExecutorModule {
  private static final int CONCURRENT_CHECKS = 8;

  /** The pool that clusters are checked on. */
  @Provides
  public ExecutorService autoscalerExecutorService() {
    return Executors.newFixedThreadPool(CONCURRENT_CHECKS);
  }
}
