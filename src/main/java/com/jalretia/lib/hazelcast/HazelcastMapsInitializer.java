/*
 * Describes building per-map Hazelcast configurations and preparing cluster maps, either every
 * configured map or one backed by a given store.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;

import java.util.Map;

public interface HazelcastMapsInitializer {
  Map<String, MapConfig> getAllMapConfigs();

  void initMaps(HazelcastInstance instance);

  void initMap(HazelcastInstance instance, HazelcastStore mapStore);

}
