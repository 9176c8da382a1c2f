/*
 * Provides one StackdriverClient, built with no arguments and shared by the component through
 * @Singleton.
 */
package com.spotify.autoscaler.di;

import com.spotify.autoscaler.client.StackdriverClient;
import dagger.Module;
import dagger.Provides;
import javax.inject.Singleton;

@Module
public class StackdriverModule {
  @Provides
  @Singleton
  public static StackdriverClient stackdriverClient() {
    return new StackdriverClient();
  }
}
