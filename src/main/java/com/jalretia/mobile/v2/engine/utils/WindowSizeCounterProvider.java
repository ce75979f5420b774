/*
 * Hands out a window-size counter per account, built from the global limit in MobileProperties
 * plus, when one has been forced, a fixed size kept per account in a map. forceWindowSizeFor,
 * removeWindowSizeFor and resetFixedWindows edit that map and so change which counter later
 * provideCounter calls build. A counter already built keeps the ints it was given. The lock
 * serializes these map edits with provideCounter.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.FixedWindowSizeCounter;
import com.jalretia.mobile.properties.MobileProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

@Singleton
public class WindowSizeCounterProvider
{
  private final ReentrantLock mLock;
  private final Map<String, Integer> mFixedWindowSize;
  private final MobileProperties mMobileProperties;

  @Inject
  public WindowSizeCounterProvider(
      MobileProperties mobileProperties
  )
  {
    mLock = new ReentrantLock();
    mFixedWindowSize = new HashMap<>();
    mMobileProperties = mobileProperties;
  }

  public WindowSizeCounter provideCounter(String accountName)
  {
    mLock.lock();
    try
    {
      // Read on every call, so a changed property shows up in the next counter built.
      int globalWindowSize = mMobileProperties.getWindowSizeLimit();
      if (mFixedWindowSize.containsKey(accountName))
      {
        int fixedWindowSizeLimit = mFixedWindowSize.get(accountName);
        return new FixedWindowSizeCounter(globalWindowSize, fixedWindowSizeLimit);
      }
      return new WindowSizeCounter(globalWindowSize);
    }
    finally
    {
      mLock.unlock();
    }
  }

  public void forceWindowSizeFor(String accountName, int fixedSize)
  {
    mLock.lock();
    try
    {
      mFixedWindowSize.put(accountName, fixedSize);
    }
    finally
    {
      mLock.unlock();
    }
  }

  public int getForceWindowSize(String accountName)
  {
    if (mFixedWindowSize.containsKey(accountName))
    {
      return mFixedWindowSize.get(accountName);
    }
    // A forced size of 0 and no forced size both give 0 here.
    return 0;
  }

  public void removeWindowSizeFor(String accountName)
  {
    mLock.lock();
    try
    {
      mFixedWindowSize.remove(accountName);
    }
    finally
    {
      mLock.unlock();
    }
  }

  public void resetFixedWindows()
  {
    mLock.lock();
    try
    {
      mFixedWindowSize.clear();
    }
    finally
    {
      mLock.unlock();
    }
  }
}
