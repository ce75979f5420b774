/*
 * Default factory that wraps the given instance in a new HazelcastInstanceAccessor on every call,
 * with no reuse.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.core.HazelcastInstance;

public class HazelcastInstanceAccessorFactoryImpl implements HazelcastInstanceAccessorFactory {
  @Override
  public HazelcastInstanceAccessor getHazelcastInstanceAccessor(
      HazelcastInstance instance)
  {
    return new HazelcastInstanceAccessor(instance);
  }
}
