/*
 * Callback run once HazelcastServiceAccessor has been given a Hazelcast instance.
 */
package com.jalretia.lib.hazelcast;

public interface HazelcastInstanceSettedListener {
  void instanceSetted();
}
