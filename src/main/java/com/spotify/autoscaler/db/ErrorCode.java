package com.spotify.autoscaler.db;

import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.StatusCode;
import java.util.Locale;

/** Why the last check of a cluster failed. */
public enum ErrorCode {
  PROJECT_NOT_FOUND,
  INSTANCE_NOT_FOUND,
  CLUSTER_NOT_FOUND,
  PERMISSION_DENIED,
  AUTOSCALER_INTERNAL_ERROR;

  /**
   * Picks the code of a failure from its exception or one of its causes. A NOT_FOUND answer names
   * the missing resource in its message, outside the resource's path.
   */
  public static ErrorCode fromException(final Throwable exception) {
    for (Throwable t = exception; t != null; t = t.getCause()) {
      if (t instanceof ApiException) {
        final StatusCode.Code code = ((ApiException) t).getStatusCode().getCode();
        if (code == StatusCode.Code.PERMISSION_DENIED) {
          return PERMISSION_DENIED;
        }
        if (code == StatusCode.Code.NOT_FOUND) {
          final String message =
              String.valueOf(t.getMessage()).replaceAll("\\S*/\\S*", "").toLowerCase(Locale.ROOT);
          if (message.contains("project")) {
            return PROJECT_NOT_FOUND;
          }
          return message.contains("instance") ? INSTANCE_NOT_FOUND : CLUSTER_NOT_FOUND;
        }
      }
    }
    return AUTOSCALER_INTERNAL_ERROR;
  }
}
