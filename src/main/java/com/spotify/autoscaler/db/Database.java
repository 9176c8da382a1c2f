/*
 * Keeps the clusters and the resize log in PostgreSQL through plain JDBC. Every public call opens
 * its own connection with DriverManager and closes it when done, so no connection is shared
 * between calls or threads; only reconcileProject groups statements into one transaction. Values
 * are bound by position in prepare, which maps Instant, String[] and null to their SQL forms. Any
 * SQLException becomes an unchecked exception through failure, with constraint violations turned
 * into IllegalArgumentException for the HTTP layer.
 */
package com.spotify.autoscaler.db;

import com.typesafe.config.Config;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** The autoscaler's PostgreSQL store of clusters and their resize log. */
public class Database {
  private final String url;
  private final String user;
  private final String password;

  /** Opens the database of the config's {@code database} block and applies the schema. */
  public Database(final Config config) {
    // The three connection settings are read once and reused on every connect.
    this.url = config.getString("url");
    this.user = config.getString("user");
    this.password = config.getString("password");
    try (InputStream schema = Database.class.getResourceAsStream("/schema.sql");
        Connection connection = connect();
        Statement statement = connection.createStatement()) {
      // The whole schema script runs in one execute on every construction, so on each start after
      // the first it meets an already built schema.
      statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  /** Whether the database answers a query. */
  public boolean healthCheck() {
    try (Connection connection = connect();
        Statement statement = connection.createStatement()) {
      // SELECT 1 yields a result set, so execute returns true; a failing connect or query gives
      // false instead of an exception.
      return statement.execute("SELECT 1");
    } catch (SQLException e) {
      return false;
    }
  }

  public List<BigtableCluster> getBigtableClusters() {
    // Sorted by the three ids, so the listing order is stable.
    return queryClusters("SELECT * FROM autoscale ORDER BY project_id, instance_id, cluster_id");
  }

  public Optional<BigtableCluster> getBigtableCluster(
      final String projectId, final String instanceId, final String clusterId) {
    // The three ids name one row, given the unique key that upsert's ON CONFLICT relies on; a null
    // id binds as SQL NULL and matches nothing.
    return queryClusters(
            "SELECT * FROM autoscale WHERE project_id = ? AND instance_id = ? AND cluster_id = ?",
            projectId,
            instanceId,
            clusterId)
        .stream()
        .findFirst();
  }

  /** Registers the cluster, or updates its settings and keeps its run state. */
  public void insertOrUpdate(final BigtableCluster cluster) {
    try (Connection connection = connect()) {
      // The connection is in auto-commit mode, so the single upsert commits on its own.
      upsert(connection, cluster);
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  /** Makes the project's clusters exactly the given ones, in one transaction. */
  public void reconcileProject(final String projectId, final List<BigtableCluster> clusters) {
    try (Connection connection = connect()) {
      // Turning off auto-commit makes the upserts and the delete one unit; if any statement
      // throws, commit is never reached.
      connection.setAutoCommit(false);
      for (final BigtableCluster cluster : clusters) {
        upsert(connection, cluster);
      }
      // unnest pairs the two arrays index by index into (instance, cluster) rows, e.g. [i1, i2]
      // and [c1, c2] give (i1, c1) and (i2, c2), and the project's rows outside those pairs are
      // deleted. With an empty list, NOT IN an empty set is true, so every cluster of the project
      // is deleted.
      try (PreparedStatement delete =
          prepare(
              connection,
              "DELETE FROM autoscale WHERE project_id = ? AND (instance_id, cluster_id) NOT IN "
                  + "(SELECT * FROM unnest(?::text[], ?::text[]))",
              projectId,
              clusters.stream().map(BigtableCluster::instanceId).toArray(String[]::new),
              clusters.stream().map(BigtableCluster::clusterId).toArray(String[]::new))) {
        delete.executeUpdate();
      }
      connection.commit();
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  /** Removes the cluster; false when it was not registered. */
  public boolean deleteBigtableCluster(
      final String projectId, final String instanceId, final String clusterId) {
    return update(
            "DELETE FROM autoscale WHERE project_id = ? AND instance_id = ? AND cluster_id = ?",
            projectId,
            instanceId,
            clusterId)
        > 0;
  }

  /** The cluster's resize log, newest first. */
  public List<ClusterResizeLog> getLatestResizeEvents(
      final String projectId, final String instanceId, final String clusterId) {
    return query(
        "SELECT * FROM resize_log WHERE project_id = ? AND instance_id = ? AND cluster_id = ? "
            + "ORDER BY timestamp DESC",
        Database::toLog,
        projectId,
        instanceId,
        clusterId);
  }

  /** The enabled clusters last checked before the given time, or never checked. */
  public List<BigtableCluster> getCandidateClusters(final Instant checkedBefore) {
    // A never-checked cluster has a NULL last_check and is included through the IS NULL test,
    // since NULL < ? is not true.
    return queryClusters(
        "SELECT * FROM autoscale WHERE enabled AND (last_check IS NULL OR last_check < ?)",
        checkedBefore);
  }

  public void setLastChange(final BigtableCluster cluster, final Instant lastChange) {
    // Written only after a resize succeeds; Autoscaler.targetNodes measures the cool-down from it.
    updateCluster("last_change = ?", cluster, lastChange);
  }

  /** Records a check that succeeded: it clears the failure count and the error code. */
  public void clusterChecked(final BigtableCluster cluster, final Instant lastCheck) {
    // last_failure and its message are kept, so the last failure stays visible after recovery.
    updateCluster(
        "last_check = ?, consecutive_failure_count = 0, error_code = NULL", cluster, lastCheck);
  }

  /** Records a check that failed, and counts it. */
  public void reportFailure(
      final BigtableCluster cluster,
      final Instant time,
      final String message,
      final ErrorCode errorCode) {
    // time fills both last_check and last_failure, so a failed cluster also waits the normal
    // interval before its next check.
    updateCluster(
        "last_check = ?, last_failure = ?, last_failure_message = ?, error_code = ?, "
            + "consecutive_failure_count = consecutive_failure_count + 1",
        cluster,
        time,
        time,
        message,
        errorCode.name());
  }

  public void logResize(final ClusterResizeLog log) {
    // Values follow the column list in order; resize_reasons goes as a text array through
    // prepare's String[] branch, and an absent step or error message goes as SQL NULL.
    update(
        "INSERT INTO resize_log (timestamp, project_id, instance_id, cluster_id, min_nodes, "
            + "max_nodes, min_nodes_override, cpu_target, storage_target, overload_step, "
            + "current_nodes, target_nodes, cpu_utilization, storage_utilization, success, "
            + "resize_reason, resize_reasons, error_message) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        log.timestamp().toInstant(),
        log.projectId(),
        log.instanceId(),
        log.clusterId(),
        log.minNodes(),
        log.maxNodes(),
        log.minNodesOverride(),
        log.cpuTarget(),
        log.storageTarget(),
        log.overloadStep().orElse(null),
        log.currentNodes(),
        log.targetNodes(),
        log.cpuUtilization(),
        log.storageUtilization(),
        log.success(),
        log.resizeReason(),
        log.resizeReasons().toArray(new String[0]),
        log.errorMessage().orElse(null));
  }

  public long getEnabledClusterCount() {
    return count("SELECT count(*) FROM autoscale WHERE enabled");
  }

  public long getFailingClusterCount() {
    return count("SELECT count(*) FROM autoscale WHERE enabled AND consecutive_failure_count > 0");
  }

  private long count(final String sql) {
    // count(*) always returns exactly one row, so get(0) finds it.
    return query(sql, rs -> rs.getLong(1)).get(0);
  }

  private void updateCluster(
      final String assignments, final BigtableCluster cluster, final Object... values) {
    // The WHERE placeholders come after those of the SET part, so the three ids are appended:
    // clusterChecked's [lastCheck] becomes [lastCheck, project, instance, cluster].
    final Object[] all = Arrays.copyOf(values, values.length + 3);
    all[values.length] = cluster.projectId();
    all[values.length + 1] = cluster.instanceId();
    all[values.length + 2] = cluster.clusterId();
    update(
        "UPDATE autoscale SET "
            + assignments
            + " WHERE project_id = ? AND instance_id = ? AND cluster_id = ?",
        all);
  }

  private void upsert(final Connection connection, final BigtableCluster cluster)
      throws SQLException {
    // On a conflict only the settings columns are overwritten; last_check, last_change and the
    // failure columns keep their stored values.
    try (PreparedStatement statement =
        prepare(
            connection,
            "INSERT INTO autoscale (project_id, instance_id, cluster_id, min_nodes, max_nodes, "
                + "cpu_target, storage_target, enabled, overload_step, min_nodes_override, "
                + "extra_enabled_algorithms) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                + "ON CONFLICT (project_id, instance_id, cluster_id) DO UPDATE SET "
                + "min_nodes = EXCLUDED.min_nodes, max_nodes = EXCLUDED.max_nodes, "
                + "cpu_target = EXCLUDED.cpu_target, storage_target = EXCLUDED.storage_target, "
                + "enabled = EXCLUDED.enabled, overload_step = EXCLUDED.overload_step, "
                + "min_nodes_override = EXCLUDED.min_nodes_override, "
                + "extra_enabled_algorithms = EXCLUDED.extra_enabled_algorithms",
            cluster.projectId(),
            cluster.instanceId(),
            cluster.clusterId(),
            cluster.minNodes(),
            cluster.maxNodes(),
            cluster.cpuTarget(),
            cluster.storageTarget(),
            cluster.enabled(),
            cluster.overloadStep().orElse(null),
            cluster.minNodesOverride(),
            cluster.extraEnabledAlgorithms().orElse(null))) {
      statement.executeUpdate();
    }
  }

  private List<BigtableCluster> queryClusters(final String sql, final Object... values) {
    return query(sql, Database::toCluster, values);
  }

  /**
   * Generic reader: the Row maps each result row, and try-with-resources closes the result,
   * statement and connection even when a row fails.
   */
  private <T> List<T> query(final String sql, final Row<T> row, final Object... values) {
    try (Connection connection = connect();
        PreparedStatement statement = prepare(connection, sql, values);
        ResultSet rs = statement.executeQuery()) {
      final List<T> rows = new ArrayList<>();
      while (rs.next()) {
        rows.add(row.read(rs));
      }
      return rows;
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  private static BigtableCluster toCluster(final ResultSet rs) throws SQLException {
    return new BigtableClusterBuilder()
        .projectId(rs.getString("project_id"))
        .instanceId(rs.getString("instance_id"))
        .clusterId(rs.getString("cluster_id"))
        .minNodes(rs.getInt("min_nodes"))
        .maxNodes(rs.getInt("max_nodes"))
        .cpuTarget(rs.getDouble("cpu_target"))
        .storageTarget(rs.getDouble("storage_target"))
        .lastChange(instant(rs.getTimestamp("last_change")))
        .lastCheck(instant(rs.getTimestamp("last_check")))
        .enabled(rs.getBoolean("enabled"))
        .overloadStep(rs.getObject("overload_step", Integer.class))
        .lastFailure(instant(rs.getTimestamp("last_failure")))
        .lastFailureMessage(rs.getString("last_failure_message"))
        .consecutiveFailureCount(rs.getInt("consecutive_failure_count"))
        .minNodesOverride(rs.getInt("min_nodes_override"))
        .errorCode(Optional.ofNullable(rs.getString("error_code")).map(ErrorCode::valueOf))
        .extraEnabledAlgorithms(rs.getString("extra_enabled_algorithms"))
        .build();
  }

  private static ClusterResizeLog toLog(final ResultSet rs) throws SQLException {
    return new ClusterResizeLogBuilder()
        .timestamp(rs.getTimestamp("timestamp"))
        .projectId(rs.getString("project_id"))
        .instanceId(rs.getString("instance_id"))
        .clusterId(rs.getString("cluster_id"))
        .minNodes(rs.getInt("min_nodes"))
        .maxNodes(rs.getInt("max_nodes"))
        .minNodesOverride(rs.getInt("min_nodes_override"))
        .cpuTarget(rs.getDouble("cpu_target"))
        .storageTarget(rs.getDouble("storage_target"))
        .overloadStep(rs.getObject("overload_step", Integer.class))
        .currentNodes(rs.getInt("current_nodes"))
        .targetNodes(rs.getInt("target_nodes"))
        .cpuUtilization(rs.getDouble("cpu_utilization"))
        .storageUtilization(rs.getDouble("storage_utilization"))
        .success(rs.getBoolean("success"))
        .resizeReason(rs.getString("resize_reason"))
        .resizeReasons((String[]) rs.getArray("resize_reasons").getArray())
        .errorMessage(rs.getString("error_message"))
        .build();
  }

  /** Reads one row of a result. */
  private interface Row<T> {
    /**
     * Lets a row mapper throw SQLException, which a plain Function could not.
     */
    T read(ResultSet rs) throws SQLException;
  }

  private int update(final String sql, final Object... values) {
    try (Connection connection = connect();
        PreparedStatement statement = prepare(connection, sql, values)) {
      return statement.executeUpdate();
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  private static PreparedStatement prepare(
      final Connection connection, final String sql, final Object... values)
      throws SQLException {
    final PreparedStatement statement = connection.prepareStatement(sql);
    // JDBC parameters are 1-based, hence i + 1; the instanceof tests are false for null, so null
    // reaches its own branch.
    for (int i = 0; i < values.length; i++) {
      if (values[i] instanceof Instant) {
        statement.setTimestamp(i + 1, Timestamp.from((Instant) values[i]));
      } else if (values[i] instanceof String[]) {
        // createArrayOf needs the connection, which is why prepare takes it and builds the array
        // on the statement's own connection.
        statement.setArray(i + 1, connection.createArrayOf("text", (String[]) values[i]));
      } else if (values[i] == null) {
        statement.setNull(i + 1, Types.NULL);
      } else {
        statement.setObject(i + 1, values[i]);
      }
    }
    return statement;
  }

  private static Instant instant(final Timestamp timestamp) {
    // Nullable timestamp columns come back as null and stay null here.
    return timestamp == null ? null : timestamp.toInstant();
  }

  private Connection connect() throws SQLException {
    // A fresh connection per call; callers close it through try-with-resources.
    return DriverManager.getConnection(url, user, password);
  }

  /** A value that the schema refuses becomes an IllegalArgumentException. */
  private static RuntimeException failure(final SQLException e) {
    final String state = e.getSQLState();
    // SQLSTATE class 23 is the standard integrity constraint violation class, e.g. 23505 unique or
    // 23514 check violation. Those become IllegalArgumentException, which the HTTP resources
    // answer with 400; every other failure, including one with a null state, becomes
    // IllegalStateException.
    return state != null && state.startsWith("23")
        ? new IllegalArgumentException(e.getMessage(), e)
        : new IllegalStateException(e.getMessage(), e);
  }
}
