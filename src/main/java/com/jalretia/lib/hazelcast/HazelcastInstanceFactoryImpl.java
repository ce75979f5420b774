/*
 * Starts a new Hazelcast member from the given configuration, so each call creates a separate
 * instance.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public class HazelcastInstanceFactoryImpl implements HazelcastInstanceFactory {

  @Override
  public HazelcastInstance createInstance(Config config) {
    return Hazelcast.newHazelcastInstance(config);
  }

}
