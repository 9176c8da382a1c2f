/*
 * Each test opens one in try-with-resources: the constructor builds the Application via the Dagger
 * component, truncates autoscale and resize_log over plain JDBC and starts GoogleCloudStub on the
 * emulator port with an empty temporary file. start() is separate, so tests may leave the
 * application stopped.
 */
package com.spotify.autoscaler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.spotify.autoscaler.stub.GoogleCloudStub;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

/**
 * The service as the tests run it: emptied tables, the Google stand-in on the emulator port and,
 * once started, the application that Main starts.
 */
public final class TestService implements AutoCloseable {
  private static final Config CONFIG = ConfigFactory.load();
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Pinned to HTTP/1.1, so the JDK client sends no h2c upgrade request over plain http.
   */
  private static final HttpClient HTTP =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  /**
   * Package-private for tests in this package; empty until clusters() writes it, so
   * GoogleCloudStub knows no cluster at first.
   */
  final Path clusters;
  private final GoogleCloudStub stub;
  private final Application application;

  public TestService() throws Exception {
    clusters = Files.createTempFile("clusters", ".properties");
    application = DaggerMain_AutoscalerComponent.create().configure();
    sql("TRUNCATE autoscale, resize_log");
    final String emulator = System.getenv("BIGTABLE_EMULATOR_HOST");
    // The port is the part after the colon of host:port, so localhost:9000 gives 9000; an unset
    // variable gives a NullPointerException.
    stub = new GoogleCloudStub(Integer.parseInt(emulator.split(":")[1]), clusters);
  }

  public TestService start() throws Exception {
    application.start();
    return this;
  }

  /** The stand-in's clusters, each "project/instance/cluster = nodes, cpu, storage". */
  public void clusters(final String... lines) throws Exception {
    // Replaces the whole file; GoogleCloudStub rereads it on every call.
    Files.write(clusters, List.of(lines));
  }

  public static HttpResponse<String> http(final String method, final String path, final String body)
      throws Exception {
    final HttpRequest request =
        HttpRequest.newBuilder(URI.create("http://localhost:" + CONFIG.getInt("http.port") + path))
            .header("Content-Type", "application/json")
            .method(
                method,
                body == null
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body))
            .build();
    // Error statuses come back as responses, not exceptions, so callers check statusCode().
    return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
  }

  /** The JSON body of a GET of the path. */
  public static JsonNode get(final String path) throws Exception {
    return JSON.readTree(http("GET", path, null).body());
  }

  /**
   * Opens and closes its own connection per call, with JDBC's default autocommit, so a change is
   * visible to the application at once.
   */
  public static void sql(final String sql) throws Exception {
    try (Connection connection =
            DriverManager.getConnection(
                CONFIG.getString("database.url"),
                CONFIG.getString("database.user"),
                CONFIG.getString("database.password"));
        Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  @Override
  public void close() throws Exception {
    application.stop();
    stub.close();
    Files.delete(clusters);
  }
}
