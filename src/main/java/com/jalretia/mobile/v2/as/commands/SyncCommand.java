/*
 * Sync request that can round-trip through Jackson: the @JsonCreator constructor and the getters
 * share the property names collections, partial, wait, heartbeat and windowSize, which lets
 * CacheStorageImpl store and reload it. The collection list is mutable and is extended or replaced
 * by the cache code, while the four Optional settings are fixed at construction.
 */
package com.jalretia.mobile.v2.as.commands;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;

import java.util.ArrayList;
import java.util.List;

public class SyncCommand implements Command
{
  private List<SyncCollection> mCollections;
  private final Optional<Boolean> mIsPartial;
  private final Optional<Long> mWait;
  private final Optional<Long> mHeartbeat;
  private final Optional<Integer> mWindowSize;

  @JsonCreator
  public SyncCommand(
      @JsonProperty("collections") List<SyncCollection> collections,
      @JsonProperty("partial") Optional<Boolean> isPartial,
      @JsonProperty("wait") Optional<Long> wait,
      @JsonProperty("heartbeat") Optional<Long> heartbeat,
      @JsonProperty("windowSize") Optional<Integer> windowSize
  )
  {
    // Copies the caller's list so later changes to it do not leak in; a null list throws
    // NullPointerException here.
    mCollections = new ArrayList<SyncCollection>(collections);
    mIsPartial = isPartial;
    mWait = wait;
    mHeartbeat = heartbeat;
    mWindowSize = windowSize;
  }

  @Override
  public <T> T create(CommandInterpreter<T> factory)
  {
    return factory.create(this);
  }

  /**
   * Jackson only infers is-prefixed getters for boolean results, so this annotation is what
   * exposes the Optional under the name the constructor expects.
   */
  @JsonGetter("partial")
  public Optional<Boolean> isPartial()
  {
    return mIsPartial;
  }

  /**
   * Returns the live list, so callers such as CommandCompleter mutate this command directly.
   */
  public List<SyncCollection> getCollections()
  {
    return mCollections;
  }

  public void addCollection(SyncCollection collection)
  {
    mCollections.add(collection);
  }

  public Optional<Long> getWait()
  {
    return mWait;
  }

  public Optional<Long> getHeartbeat()
  {
    return mHeartbeat;
  }

  public Optional<Integer> getWindowSize()
  {
    return mWindowSize;
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }

    SyncCommand that = (SyncCommand) o;

    // Every field is dereferenced, so equals and hashCode assume none of the Optionals and not the
    // list is null.
    if( !mCollections.equals(that.mCollections) )
    {
      return false;
    }
    if( !mHeartbeat.equals(that.mHeartbeat) )
    {
      return false;
    }
    if( !mIsPartial.equals(that.mIsPartial) )
    {
      return false;
    }
    if( !mWait.equals(that.mWait) )
    {
      return false;
    }
    if( !mWindowSize.equals(that.mWindowSize) )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Uses the same five fields as equals, combined with the usual multiplier 31.
    int result = mCollections.hashCode();
    result = 31 * result + mIsPartial.hashCode();
    result = 31 * result + mWait.hashCode();
    result = 31 * result + mHeartbeat.hashCode();
    result = 31 * result + mWindowSize.hashCode();
    return result;
  }

  public void setCollections(List<SyncCollection> collections)
  {
    mCollections = new ArrayList<SyncCollection>(collections);
  }

}
