/*
 * Handles PUT /declarative/{projectId}: each body entry becomes an enabled BigtableCluster of the
 * path's project. Database.reconcileProject then upserts them and deletes the project's other
 * clusters in one transaction.
 */
package com.spotify.autoscaler.api;

import com.spotify.autoscaler.db.BigtableCluster;
import com.spotify.autoscaler.db.BigtableClusterBuilder;
import com.spotify.autoscaler.db.Database;
import java.util.List;
import java.util.stream.Collectors;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** PUT /declarative/{projectId}: the project's registered clusters become the declared ones. */
@Path("/declarative")
public class DeclarativeAutoscalerController implements Endpoint {
  private final Database database;

  public DeclarativeAutoscalerController(final Database database) {
    this.database = database;
  }

  @PUT
  @Path("{projectId}")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response declare(
      @PathParam("projectId") final String projectId, final List<ClusterDeclaration> clusters) {
    try {
      database.reconcileProject(
          projectId,
          clusters.stream()
              .map(declaration -> declaration.toCluster(projectId))
              .collect(Collectors.toList()));
      return Response.ok().build();
    } catch (IllegalArgumentException | NullPointerException e) {
      return Response.status(Response.Status.BAD_REQUEST)
          .type(MediaType.TEXT_PLAIN)
          .entity(String.valueOf(e.getMessage()))
          .build();
    }
  }

  /** One declared cluster, as the request body holds it. */
  public static class ClusterDeclaration {
    /**
     * Fields bind from the JSON body; when left out, the primitive ones keep Java's default of 0,
     * while overloadStep and the strings stay null.
     */
    public String instanceId;
    public String clusterId;
    public int minNodes;
    public int maxNodes;
    public double cpuTarget;
    public double storageTarget;
    public Integer overloadStep;
    public int minNodesOverride;
    /**
     * Declared clusters are always enabled, so a registered cluster that had been disabled is
     * enabled again.
     */
    public String extraEnabledAlgorithms;

    BigtableCluster toCluster(final String projectId) {
      return new BigtableClusterBuilder()
          .projectId(projectId)
          .instanceId(instanceId)
          .clusterId(clusterId)
          .minNodes(minNodes)
          .maxNodes(maxNodes)
          .cpuTarget(cpuTarget)
          .storageTarget(storageTarget)
          .enabled(true)
          .overloadStep(overloadStep)
          .minNodesOverride(minNodesOverride)
          .extraEnabledAlgorithms(extraEnabledAlgorithms)
          .build();
    }
  }
}
