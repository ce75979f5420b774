/*
 * Creates a HazelcastStore for a map name, backed by the given file.
 */
package com.jalretia.lib.hazelcast;

import com.jalretia.lib.vfs.File;

public interface HazelcastStoreFactory
{
  HazelcastStore createStore(
      final File storeFile,
      final String mapName
  );
}
