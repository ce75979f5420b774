/*
 * Creates a fresh HazelcastResponseHandler for each request that awaits a reply.
 */
package com.jalretia.lib.hazelcast;

public interface HazelcastResponseHandlerFactory {
  public HazelcastResponseHandler createResponseHandler();
}
