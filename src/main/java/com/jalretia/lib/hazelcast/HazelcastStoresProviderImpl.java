/*
 * Creates stores lazily. The first getStore for a name builds a store through the factory on a
 * file named after the map, loads it and caches it; later calls return the cached instance.
 */
package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.utils.FSProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps one store per map name for the life of the object. Map "jalretia" is backed by jalretia.json
 * under JSON_STORE_PATH.
 */
@Singleton
public class HazelcastStoresProviderImpl implements HazelcastStoresProvider
{

  private final static String JSON_STORE_PATH = "/opt/zimbra/conf/jalretia/hazelcast/";
  private final static String BACKUP_FILE_EXTENSION = ".json";

  private final HazelcastStoreFactory mFactory;
  private final FSProvider            mFsProvider;
  private final Map<String, HazelcastStore> mStores;
  private final Lock                  mLock;
  private       AbsolutePath          mStoreDir;

  @Inject
  public HazelcastStoresProviderImpl(
      final HazelcastStoreFactory factory,
      final FSProvider fsProvider
  )
  {
    mFactory = factory;
    mFsProvider = fsProvider;
    mStores = new HashMap<>();
    mStoreDir = new AbsolutePath(JSON_STORE_PATH);
    mLock = new ReentrantLock();
  }

  @Override
  public HazelcastStore getStore(String map)
  {
    // Creation and loading happen under mLock, so concurrent first calls for one name get the same
    // store. Because loading runs while the lock is held, lookups of other maps wait meanwhile.
    mLock.lock();
    try
    {
      if (!mStores.containsKey(map))
      {
        final HazelcastStore store = mFactory.createStore(
            mFsProvider.getFile(mStoreDir.addChild(map + BACKUP_FILE_EXTENSION)),
            map);
        // Must run before the store is cached and returned, since its map is null until then.
        store.loadFromStore();
        mStores.put(map, store);
      }
      return mStores.get(map);
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public Collection<HazelcastStore> getAllStores()
  {
    // Returns the live values view of mStores, not a copy.
    return mStores.values();
  }
}
