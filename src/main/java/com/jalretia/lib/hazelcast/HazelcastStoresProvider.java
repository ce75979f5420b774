/*
 * Looks up the HazelcastStore for one map name, or returns all stores.
 */
package com.jalretia.lib.hazelcast;

import java.util.Collection;

public interface HazelcastStoresProvider
{
  HazelcastStore getStore(String map);
  Collection<HazelcastStore> getAllStores();
}
