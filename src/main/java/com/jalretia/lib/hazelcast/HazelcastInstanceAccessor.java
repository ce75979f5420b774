/*
 * Implements MapsAccessor over a live Hazelcast instance, looking up the named map or topic from
 * that instance on each call. Map values are HazelcastEntry objects. Deletion is soft: the entry
 * is marked deleted and written back, while expire removes the key outright. Reads hide deleted
 * entries unless includeDeleted is true. Topic methods subscribe to and publish Container
 * messages, and listener methods return the Hazelcast registration id that the matching unregister
 * call takes.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MessageListener;
import com.hazelcast.query.Predicate;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.KeyNotFoundError;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class HazelcastInstanceAccessor implements MapsAccessor
{
  private final HazelcastInstance mInstance;

  public HazelcastInstanceAccessor(HazelcastInstance instance)
  {
    mInstance = instance;
  }

  @Override
  public HazelcastEntry getEntry(String mapName, String key, boolean includeDeleted) throws KeyNotFoundError
  {
    // The nullable lookup already applies the same deleted filter, so this check turns its null
    // into a KeyNotFoundError naming the key.
    final HazelcastEntry entry = getNullableEntry(mapName, key, includeDeleted);

    if (entry == null || (entry.isDeleted() && !includeDeleted)) {
      throw new KeyNotFoundError(key);
    }
    return entry;
  }

  @Override
  @Nullable
  public HazelcastEntry getNullableEntry(String mapName, String key, boolean includeDeleted)
  {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);

    final HazelcastEntry entry = map.get(key);

    // A missing key and a deleted entry hidden by includeDeleted false both give null.
    if (entry == null || (entry.isDeleted() && !includeDeleted)) {
      return null;
    }

    return entry;
  }

  @Override
  public void setEntry(String mapName, String key, HazelcastEntry value)
  {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);
    map.set(key, value);
  }

  @Override
  public void lockEntry(String mapName, String key)
  {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);
    map.lock(key);
  }

  @Override
  public void unlockEntry(String mapName, String key)
  {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);
    map.unlock(key);
  }

  @Override
  public void delete(String mapName, String key) throws KeyNotFoundError
  {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);

    // An absent key throws rather than creating a marker; an entry already marked deleted is still
    // present, so it passes and is marked again.
    if (!map.containsKey(key)) {
      throw new KeyNotFoundError(key);
    }
    HazelcastEntry entry = map.get(key);
    entry.setDeleted();
    // The change made to the fetched entry reaches the cluster map only through this set call.
    map.set(key, entry);
  }

  @Override
  public Map<String, HazelcastEntry> getAllEntriesEvenDeleted(String mapName)
  {

    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);
    Map<String, HazelcastEntry> returnMap = new HashMap<String, HazelcastEntry>();
    // Deleted entries are kept. Each value comes from its own get, so a key removed after keySet
    // maps to null.
    Set<String> keys = map.keySet();
    for (String key : keys) {
      HazelcastEntry entry = map.get(key);
      returnMap.put(key, entry);
    }
    return returnMap;
  }

  @Override
  public Map<String, HazelcastEntry> query(String mapName, Predicate predicate)
  {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);
    Map<String, HazelcastEntry> entries = new HashMap<String, HazelcastEntry>();
    // Hazelcast evaluates the predicate over the map entries. Values of matching keys are then
    // fetched one by one, and deleted ones are not filtered out.
    Set<String> keys = map.keySet(predicate);
    for (String key : keys) {
      entries.put(key, map.get(key));
    }
    return entries;
  }

  @Override
  public boolean contains(String mapName, String key)
  {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);
    return map.containsKey(key);
  }

  @Override
  public void expire(String mapName, String key)
  {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);
    // The map name is locked as a key around the removal, and finally releases it even if remove
    // throws.
    map.lock(mapName);
    try {
      map.remove(key);
    } finally {
      map.unlock(mapName);
    }
  }

  public String registerTopic(String topicName, MessageListener<Container> handler)
  {
    ITopic<Container> topic = mInstance.getTopic(topicName);
    return topic.addMessageListener(handler);
  }

  public boolean unregisterTopic(String topicName, String registrationId)
  {
    ITopic<Container> topic = mInstance.getTopic(topicName);
    return topic.removeMessageListener(registrationId);
  }

  public void sendMessage(String destination, Container request)
  {
    ITopic<Container> topic = mInstance.getTopic(destination);
    topic.publish(request);
  }

  public HazelcastInstance getInstance() {
    return mInstance;
  }

  public String registerListener(EntryListener<String, HazelcastEntry> listener, String mapName) {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);
    // The true flag has Hazelcast include entry values in the events sent to the listener.
    return map.addEntryListener(listener, true);
  }

  public boolean unregisterListener(String listener, String mapName) {
    final IMap<String, HazelcastEntry> map = mInstance.getMap(mapName);
    return map.removeEntryListener(listener);
  }

  public boolean isReady() {
    // Always true; HazelcastServiceAccessor uses this to decide whether a listener is attached at
    // once.
    return true;
  }


}
