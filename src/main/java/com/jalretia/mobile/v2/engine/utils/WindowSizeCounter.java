/*
 * Counts items against a global limit and a per-collection limit. inc records an item only while
 * both limits have room. changeCollection sets a new collection limit and resets the collection
 * count, and the space queries read the same counters. Jackson restores only the global limit and
 * the total count, so the collection limit starts equal to the global limit and the collection
 * count starts at 0.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class WindowSizeCounter
{
  private final int mGlobalLimit;
  protected int mCollectionLimit;
  private int mCollectionCounter;
  private int mCounter;

  public int getGlobalLimit()
  {
    return mGlobalLimit;
  }

  public int getCounter()
  {
    return mCounter;
  }

  @JsonCreator
  public WindowSizeCounter(
      @JsonProperty("globalLimit") int globalLimit,
      @JsonProperty("counter") int counter)
  {
    mGlobalLimit = globalLimit;
    // Until changeCollection is called, the collection limit equals the global limit.
    mCollectionLimit = globalLimit;
    mCounter = counter;
    mCollectionCounter = 0;
  }

  public WindowSizeCounter(int globalLimit)
  {
    mGlobalLimit = globalLimit;
    mCollectionLimit = globalLimit;
    mCounter = 0;
    mCollectionCounter = 0;
  }

  public void inc()
  {
    // Throws IllegalStateException rather than exceed either limit. For example, with global 10
    // and collection 3, three calls succeed and the fourth throws.
    if(globalHasSpaceLeft() && collectionHasSpaceLeft()) {
      mCounter++;
      mCollectionCounter++;
    } else {
      throw new IllegalStateException("trying to send more items than allowed");
    }
  }

  public void changeCollection(int newCollectionLimit)
  {
    mCollectionLimit = newCollectionLimit;
    mCollectionCounter = 0;
  }

  public boolean globalHasSpaceLeft()
  {
    return (mCounter < mGlobalLimit);
  }

  public boolean collectionHasSpaceLeft()
  {
    // Also requires global room, so a full global count reports no collection space even when the
    // collection count is low.
    return (mCollectionCounter < mCollectionLimit) && globalHasSpaceLeft();
  }

  public boolean collectionNeedAnotherSync()
  {
    return !collectionHasSpaceLeft();
  }

  @JsonIgnore
  public boolean isCollectionChanged()
  {
    // True once any item has been counted since construction or the last changeCollection.
    return mCollectionCounter != 0;
  }

  @Override
  public String toString()
  {
    return "WindowSizeCounter{" +
        "mGlobalLimit=" + mGlobalLimit +
        ", mCollectionLimit=" + mCollectionLimit +
        ", mCollectionCounter=" + mCollectionCounter +
        ", mCounter=" + mCounter +
        '}';
  }

  public int globalSpaceLeft()
  {
    return mGlobalLimit - mCounter;
  }

  @JsonIgnore
  public int getCollectionSpaceLeft()
  {
    // Returns the smaller of the two remaining spaces. For example, global 10 with 8 used and
    // collection 5 with 1 used gives 2.
    return Math.min(mCollectionLimit - mCollectionCounter, mGlobalLimit - mCounter);
  }

  /**
   * Copies only the total count; both limits and the collection count are left unchanged.
   */
  public void set(WindowSizeCounter windowSizeCounter) {
    mCounter = windowSizeCounter.getCounter();
  }
}
