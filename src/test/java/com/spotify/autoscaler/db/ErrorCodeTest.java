/*
 * Builds gRPC-coded ApiExceptions with ApiExceptionFactory and checks which ErrorCode
 * fromException picks for each, directly and through a cause chain.
 */
package com.spotify.autoscaler.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.api.gax.grpc.GrpcStatusCode;
import com.google.api.gax.rpc.ApiExceptionFactory;
import io.grpc.Status;
import org.junit.jupiter.api.Test;

class ErrorCodeTest {
  @Test
  void picksTheCodeOfTheFailureFromItsExceptionOrItsCause() {
    // The path token projects/x is removed before matching, leaving the word Project, so
    // PROJECT_NOT_FOUND; without that removal each path below would match project too.
    assertEquals(ErrorCode.PROJECT_NOT_FOUND, code(Status.Code.NOT_FOUND, "Project projects/x"));
    assertEquals(
        ErrorCode.INSTANCE_NOT_FOUND,
        code(Status.Code.NOT_FOUND, "Instance projects/x/instances/y not found"));
    // Once its path is removed, nothing here says project or instance, so the NOT_FOUND fallback
    // CLUSTER_NOT_FOUND applies.
    assertEquals(
        ErrorCode.CLUSTER_NOT_FOUND,
        code(Status.Code.NOT_FOUND, "Cluster projects/x/instances/y/clusters/z not found"));
    assertEquals(ErrorCode.PERMISSION_DENIED, code(Status.Code.PERMISSION_DENIED, "denied"));
    assertEquals(ErrorCode.AUTOSCALER_INTERNAL_ERROR, code(Status.Code.UNAVAILABLE, "down"));
    // The ApiException is only the cause of an IllegalStateException; the getCause walk finds it.
    assertEquals(
        ErrorCode.PERMISSION_DENIED,
        ErrorCode.fromException(
            new IllegalStateException(
                ApiExceptionFactory.createException(
                    new RuntimeException(),
                    GrpcStatusCode.of(Status.Code.PERMISSION_DENIED),
                    false))));
    assertEquals(
        ErrorCode.AUTOSCALER_INTERNAL_ERROR, ErrorCode.fromException(new RuntimeException()));
  }

  private static ErrorCode code(final Status.Code code, final String message) {
    return ErrorCode.fromException(
        ApiExceptionFactory.createException(
            new RuntimeException(message), GrpcStatusCode.of(code), false));
  }
}
