/*
 * Builds the ClusterFilter from the clusterFilter config string, a regex that must match a whole
 * project/instance/cluster path.
 */
package com.spotify.autoscaler.di;

import com.spotify.autoscaler.filters.ClusterFilter;
import com.typesafe.config.Config;
import dagger.Module;
import dagger.Provides;

@Module
public class ClusterFilterModule {
  @Provides
  public ClusterFilter clusterFilter(final Config config) {
    return new ClusterFilter(config.getString("clusterFilter"));
  }
}
