/*
 * Cluster map listener that forwards entry changes to one HazelcastStore by the entry's string
 * key. Added and updated entries are passed with their new value to store, and removed entries
 * call expire with the key only. Events for single-entry eviction and for clearing or evicting the
 * whole map are received and ignored.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.MapEvent;

/**
 * Keeps a map's HazelcastStore in step with the cluster map: an added or updated entry (a soft
 * delete is an update to a deleted entry) is stored, a removed entry (an expiry) is expired in the
 * store. Eviction and clearing of the whole map do not touch the store.
 */
public class UpdateEntryListener<V extends HazelcastEntry> implements EntryListener<String, V>
{
  private final HazelcastStore mStore;

  public UpdateEntryListener(HazelcastStore store)
  {
    mStore = store;
  }

  @Override
  public void entryAdded(EntryEvent<String, V> event)
  {
    // Added and updated events share this call, so store receives both new and existing keys.
    mStore.store(event.getKey(), event.getValue());
  }

  @Override
  public void entryUpdated(EntryEvent<String, V> event)
  {
    mStore.store(event.getKey(), event.getValue());
  }

  @Override
  public void entryRemoved(EntryEvent<String, V> event)
  {
    // Only the key is passed on; the removed value is not.
    mStore.expire(event.getKey());
  }

  @Override
  public void entryEvicted(EntryEvent<String, V> event)
  {
  }

  @Override
  public void mapCleared(MapEvent event)
  {
  }

  @Override
  public void mapEvicted(MapEvent event)
  {
  }
}
