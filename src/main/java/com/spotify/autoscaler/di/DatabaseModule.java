/*
 * Builds the Database from the config's database section; @Singleton makes every injection in the
 * component share one instance.
 */
package com.spotify.autoscaler.di;

import com.spotify.autoscaler.db.Database;
import com.typesafe.config.Config;
import dagger.Module;
import dagger.Provides;
import javax.inject.Singleton;

@Module
public class DatabaseModule {
  @Provides
  @Singleton
  public static Database database(final Config config) {
    return new Database(config.getConfig("database"));
  }
}
