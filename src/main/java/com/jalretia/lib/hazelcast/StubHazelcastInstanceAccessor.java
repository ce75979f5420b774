/*
 * An accessor with no working operations. isReady reports false, and every other override,
 * including topic and listener registration, throws UnsupportedOperationException. A caller that
 * checks isReady first can detect this before any call throws.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.core.EntryListener;
import com.hazelcast.core.MessageListener;
import com.hazelcast.query.Predicate;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.KeyNotFoundError;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class StubHazelcastInstanceAccessor extends HazelcastInstanceAccessor
{
  @Override
  public HazelcastEntry getEntry(
      final String mapName, final String key, final boolean includeDeleted) throws KeyNotFoundError
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Even the nullable lookup throws instead of returning null, so callers cannot treat this
   * accessor as an empty map.
   */
  @Nullable
  @Override
  public HazelcastEntry getNullableEntry(
      final String mapName, final String key, final boolean includeDeleted)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setEntry(
      String mapName, String key, HazelcastEntry value)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete(
      final String mapName, final String key) throws KeyNotFoundError
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<String, HazelcastEntry> getAllEntriesEvenDeleted(
      String mapName)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<String, HazelcastEntry> query(
      final String mapName,
      final Predicate predicate
  )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Topic and listener registration throw as well, so no registration id is ever returned.
   */
  @Override
  public String registerTopic(
      String topicName,
      MessageListener<Container> handler
  )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean unregisterTopic(
      String topicName,
      String registrationId)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void expire(
      final String mapName,
      final String key)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String registerListener(
      final EntryListener<String, HazelcastEntry> listener,
      final String mapName)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean unregisterListener(
      final String listener,
      final String mapName)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * This is the only override that returns normally, and it reports that nothing is available.
   */
  @Override
  public boolean isReady()
  {
    return false;
  }

  @Override
  public boolean contains(String mapName, String key)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Passes null to the superclass constructor and sets no state of its own.
   */
  public StubHazelcastInstanceAccessor()
  {
    super(null);
  }
}
