/*
 * Starts the full application on emptied tables and expects GET /health to answer 200, then closes
 * it all.
 */
package com.spotify.autoscaler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ApplicationTest {
  @Test
  void startsAndAnswersHealthWhileTheDatabaseDoes() throws Exception {
    try (TestService service = new TestService().start()) {
      assertEquals(200, TestService.http("GET", "/health", null).statusCode());
    }
  }
}
