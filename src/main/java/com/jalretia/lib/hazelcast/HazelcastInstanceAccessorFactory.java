/*
 * Abstracts creating a HazelcastInstanceAccessor for a given Hazelcast instance.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.core.HazelcastInstance;

public interface HazelcastInstanceAccessorFactory {
  HazelcastInstanceAccessor getHazelcastInstanceAccessor(HazelcastInstance instance);
}
