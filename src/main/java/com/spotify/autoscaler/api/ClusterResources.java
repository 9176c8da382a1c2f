/*
 * Serves /clusters over Database: reads return JSON written by the injected ObjectMapper, and
 * writes parse the JSON body into a BigtableCluster. Values that the schema refuses come back from
 * Database as IllegalArgumentException and are answered with 400.
 */
package com.spotify.autoscaler.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.Database;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Registers, lists and removes clusters, and serves their resize log. */
@Path("/clusters")
@Produces(MediaType.APPLICATION_JSON)
public class ClusterResources implements Endpoint {
  private final Database database;
  private final ObjectMapper mapper;

  public ClusterResources(final Database database, final ObjectMapper mapper) {
    this.database = database;
    this.mapper = mapper;
  }

  /** Every registered cluster, or the one that the three ids name. */
  @GET
  public Response getClusters(
      @QueryParam("projectId") final String projectId,
      @QueryParam("instanceId") final String instanceId,
      @QueryParam("clusterId") final String clusterId) {
    // Any id given switches to a single lookup; an id left out binds as SQL NULL, which equals
    // nothing, so projectId and instanceId alone give 404.
    if (projectId == null && instanceId == null && clusterId == null) {
      return Response.ok(write(database.getBigtableClusters())).build();
    }
    return database
        .getBigtableCluster(projectId, instanceId, clusterId)
        .map(cluster -> Response.ok(write(cluster)).build())
        .orElse(Response.status(Response.Status.NOT_FOUND).build());
  }

  /** Registers the cluster of the body, or updates the settings of a registered one. */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response upsertCluster(final String body) {
    try {
      // Run state in the body, such as last check or failure count, is not written; the upsert
      // stores only the settings columns.
      database.insertOrUpdate(mapper.readValue(body, BigtableCluster.class));
      return Response.ok().build();
    } catch (JsonProcessingException | IllegalArgumentException e) {
      return Response.status(Response.Status.BAD_REQUEST)
          .type(MediaType.TEXT_PLAIN)
          .entity(e.getMessage())
          .build();
    }
  }

  @DELETE
  public Response deleteCluster(
      @QueryParam("projectId") final String projectId,
      @QueryParam("instanceId") final String instanceId,
      @QueryParam("clusterId") final String clusterId) {
    return database.deleteBigtableCluster(projectId, instanceId, clusterId)
        ? Response.ok().build()
        : Response.status(Response.Status.NOT_FOUND).build();
  }

  /** The cluster's resize log, newest first. */
  @GET
  @Path("logs")
  public Response getLogs(
      @QueryParam("projectId") final String projectId,
      @QueryParam("instanceId") final String instanceId,
      @QueryParam("clusterId") final String clusterId) {
    // A cluster with no log, or ids that match no cluster, still gets 200 with an empty JSON list.
    return Response.ok(write(database.getLatestResizeEvents(projectId, instanceId, clusterId)))
        .build();
  }

  private String write(final Object value) {
    try {
      return mapper.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      // Wrapped unchecked so that the resource methods need not declare it.
      throw new IllegalStateException(e);
    }
  }
}
