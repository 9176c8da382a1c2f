/*
 * Answers health probes by asking Database.healthCheck, which runs SELECT 1 on a new connection;
 * any SQL failure, including a failed connect, makes it false.
 */
package com.spotify.autoscaler.api;

import com.spotify.autoscaler.db.Database;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/** GET /health: 200 while the database answers, 500 when it does not. */
@Path("/health")
public class HealthCheck implements Endpoint {
  private final Database database;

  public HealthCheck(final Database database) {
    this.database = database;
  }

  @GET
  public Response health() {
    return database.healthCheck()
        ? Response.ok("OK").build()
        : Response.serverError().entity("database unreachable").build();
  }
}
