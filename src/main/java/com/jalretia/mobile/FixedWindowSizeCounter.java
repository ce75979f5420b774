/*
 * Window size counter whose per-collection limit is always the fixed size given at construction,
 * whatever limit a collection change requests.
 */
package com.jalretia.mobile;

import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

public class FixedWindowSizeCounter extends WindowSizeCounter
{
  private final int mFixedSize;

  public FixedWindowSizeCounter(int globalLimit, int fixedSize)
  {
    super(globalLimit);
    mFixedSize = fixedSize;
    mCollectionLimit = fixedSize;
  }

  /**
   * @param collectionLimit this parameter is not used
   */
  @Override
  public void changeCollection(final int collectionLimit)
  {
    super.changeCollection(mFixedSize);
  }
}
