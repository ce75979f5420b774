/*
 * Reports that a Hazelcast cluster member cannot be reached, naming it in the server detail.
 */
package com.jalretia.lib.Error;

public class HazelcastClusterMemberUnreachableError extends ZxError {
  public HazelcastClusterMemberUnreachableError(String server) {
    super(ErrorCode.HAZELCAST_CLUSTER_MEMBER_UNREACHABLE);
    setDetail("server", server);
  }
}
