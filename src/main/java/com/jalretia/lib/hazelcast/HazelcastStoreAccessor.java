/*
 * Implements MapsAccessor over local file-backed stores. Each call gets the HazelcastStore for the
 * map name from the provider, which creates and loads it on first use, and forwards to it;
 * per-entry locking is not supported.
 */
package com.jalretia.lib.hazelcast;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hazelcast.query.Predicate;
import com.jalretia.lib.Error.KeyNotFoundError;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

@Singleton
public class HazelcastStoreAccessor implements MapsAccessor
{
  private final HazelcastStoresProvider mStores;

  @Inject
  public HazelcastStoreAccessor(final HazelcastStoresProvider provider)
  {
    mStores = provider;
  }

  @Override
  public HazelcastEntry getEntry(String map, String key, boolean includeDeleted) throws KeyNotFoundError
  {
    return mStores.getStore(map).get(key, includeDeleted);
  }

  /**
   * Returns null both for an absent key and for a deleted one when includeDeleted is false.
   * contains and get take the store lock separately, so the catch also covers a key that changes
   * between the two calls.
   */
  @Nullable
  @Override
  public HazelcastEntry getNullableEntry(
      String map, String key, boolean includeDeleted)
  {
    final HazelcastStore store = mStores.getStore(map);
    if (store.contains(key))
    {
      try
      {
        return store.get(key, includeDeleted);
      }
      catch (KeyNotFoundError keyNotFoundError)
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  @Override
  public void setEntry(String map, String key, HazelcastEntry value)
  {
    mStores.getStore(map).store(key, value);
  }

  /**
   * Both lock operations throw UnsupportedOperationException, so MapsAccessor callers cannot rely
   * on them with this implementation.
   */
  @Override
  public void lockEntry(String mapName, String key)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unlockEntry(String mapName, String key)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete(String map, String key)
  {
    mStores.getStore(map).delete(key);
  }

  @Override
  public Map<String, HazelcastEntry> getAllEntriesEvenDeleted(String mapName)
  {
    return mStores.getStore(mapName).getAllEvenDeleted();
  }

  @Override
  public Map<String, HazelcastEntry> query(String mapName, Predicate predicate)
  {
    return mStores.getStore(mapName)
                  .query(predicate);
  }

  @Override
  public boolean contains(String mapName, String key)
  {
    return mStores.getStore(mapName).contains(key);
  }

  @Override
  public void expire(String mapName, String key)
  {
    mStores.getStore(mapName).expire(key);
  }
}
