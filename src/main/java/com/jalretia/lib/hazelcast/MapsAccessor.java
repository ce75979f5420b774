package com.jalretia.lib.hazelcast;

import com.hazelcast.query.Predicate;
import com.jalretia.lib.Error.KeyNotFoundError;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Accessor for Hazelcast Maps
 */
public interface MapsAccessor
{
  /**
   * This method will return an {@code HazelcastEntry} for a specific key on a map
   * @param map The map name
   * @param key The key name
   * @throws KeyNotFoundError if the key is not found in the map
   * @return An HazelcastEntry object
   */
  HazelcastEntry getEntry(final String map, final String key, final boolean includeDeleted) throws KeyNotFoundError;

  /**
   * Same lookup as getEntry, but returns null instead of throwing when the key is absent, or when
   * it is deleted and includeDeleted is false.
   */
  @Nullable
  HazelcastEntry getNullableEntry(
      final String map, final String key, final boolean includeDeleted);

  /**
   * This method will save an {@code HazelcastEntry} for a specific key and map
   * @param map The map name
   * @param key The key name
   * @param value The value to set on the map and key
   */
  void setEntry(final String map, final String key, final HazelcastEntry value);

  /**
   * This method will lock an {@code HazelcastEntry} for a specific key on a map. Unlock must be called to not block forever.
   * @param mapName The map name
   * @param key The key name
   */
  void lockEntry(
      String mapName,
      String key
  );

  /**
   * This method will unlock an {@code HazelcastEntry} for a specific key on a map
   * @param mapName The map name
   * @param key The key name
   */
  void unlockEntry(
      String mapName,
      String key
  );


  /**
   * This method will delete an {@code HazelcastEntry} for a specific key on a map.
   * @param map The map name
   * @param key The key name
   * @throws KeyNotFoundError
   */
  void delete(final String map, final String key) throws KeyNotFoundError;

  /**
   * This method will return a Map {@code String, HazelcastEntry} of all the entries on a map
   * @param mapName The map name
   * @return A Map {@code String, HazelcastEntry} of all the entries on a map
   */
  Map<String, HazelcastEntry> getAllEntriesEvenDeleted(String mapName);

  /**
   * This method will expire an {@code HazelcastEntry} for a specific key on a map.
   * @param mapName The map name
   * @param key The key name
   */
  void expire(String mapName, String key);

  /**
   * Queries Hazelcast to find HazelcastEntries in a map that respond to a certain query
   * @param mapName The map name
   * @param predicate Query
   * @return A Map {@code String, HazelcastEntry} representing entries on a specific map which respond to a certain query
   */
  Map<String, HazelcastEntry> query(final String mapName, final Predicate predicate);

  /**
   * This method will check if a specific {@code HazelcastEntry} exists on a map
   * @param mapName The map name
   * @param key The key name
   * @return true if HazelcastEntry exists, false otherwise
   */
  boolean contains(String mapName, String key);
}
