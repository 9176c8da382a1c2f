package com.spotify.autoscaler.di;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import dagger.Module;
import dagger.Provides;
import javax.inject.Singleton;

@Module
public class ConfigModule {
  /** application.conf, with the overrides of the environment and of system properties. */
  @Provides
  @Singleton
  public static Config config() {
    return ConfigFactory.load();
  }
}
