/*
 * Abstracts starting a Hazelcast instance from a configuration, so callers can substitute it.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;

public interface HazelcastInstanceFactory {
  HazelcastInstance createInstance(Config config);
}
