package com.spotify.autoscaler.api;

/** An HTTP resource of the service; the HTTP server registers every one. */
public interface Endpoint {}
