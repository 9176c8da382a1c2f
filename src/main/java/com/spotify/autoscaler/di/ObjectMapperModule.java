/*
 * Builds the single JSON mapper that @Singleton shares with every injection.
 */
package com.spotify.autoscaler.di;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import dagger.Module;
import dagger.Provides;
import io.norberg.automatter.jackson.AutoMatterModule;
import javax.inject.Singleton;

@Module
public class ObjectMapperModule {
  /** Reads and writes the AutoMatter values, with their Optionals and times. */
  @Provides
  @Singleton
  public static ObjectMapper mapper() {
    // With WRITE_DATES_AS_TIMESTAMPS disabled, java.time values such as Instant are written as
    // ISO-8601 strings rather than numeric epoch timestamps.
    return new ObjectMapper()
        .registerModule(new AutoMatterModule())
        .registerModule(new Jdk8Module())
        .registerModule(new JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
  }
}
