/*
 * Statistics for one account's scan. Every constructor chains to the Container and Clock form,
 * defaulting to an empty container and ActualClock.sInstance. It restores backup and delete
 * counts, first and last build and version strings and firstScan, with 0 or "" for missing keys.
 * getStatistics serializes that same subset plus lastScan and computes no item rate.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ScanAccountStatistics extends ScanStatistics
{
  public ScanAccountStatistics(Clock clock)
  {
    this(new ContainerImpl(), clock);
  }

  public ScanAccountStatistics()
  {
    this(new ContainerImpl(), ActualClock.sInstance);
  }

  public ScanAccountStatistics(Container container)
  {
    this(container, ActualClock.sInstance);
  }

  public ScanAccountStatistics(Container container, Clock clock)
  {
    // The clock is kept in this class's own field, set before any counter is read.
    this.mClock              = clock;

    this.mCountBackupedItems = container.optInt("numBackupedItems", 0);
    this.mCountDeletedItems  = container.optInt("numDeletedItems", 0);

    this.mFirstJalretiaBuild  = container.optString("firstJalreTiaBuild", "");
    this.mFirstJalretiaVersion = container.optString("firstJalreTiaVersion", "");
    this.mFirstZimbraVersion  = container.optString("firstZimbraVersion", "");

    this.mLastJalretiaBuild   = container.optString("lastJalreTiaBuild", "");
    this.mLastJalretiaVersion = container.optString("lastJalreTiaVersion", "");
    this.mLastZimbraVersion  = container.optString("lastZimbraVersion", "");

    this.mCountBackupedItems = container.optInt("numBackupedItems", 0);
    this.mCountDeletedItems = container.optInt("numDeletedItems", 0);
    // lastScan is not read from the container, though getStatistics writes it.
    this.mFirstScan = container.optLong("firstScan", 0);
  }

  @Override
  public synchronized void reset()
  {
    // The superclass reset leaves mCountBackupedItems alone, so it is cleared here.
    super.reset();
    this.mCountBackupedItems = 0;
  }

  @Override
  public synchronized Container getStatistics()
  {
    // A fresh container on each call, so callers may change the result without affecting this
    // object.
    Container statistics = new ContainerImpl();
    statistics.putLong("lastScan", this.mLastScan);
    statistics.putLong("firstScan", this.mFirstScan);

    statistics.putString("firstJalreTiaBuild", this.mFirstJalretiaBuild);
    statistics.putString("firstJalreTiaVersion", this.mFirstJalretiaVersion);
    statistics.putString("firstZimbraVersion", this.mFirstZimbraVersion);

    statistics.putString("lastJalreTiaBuild", this.mLastJalretiaBuild);
    statistics.putString("lastJalreTiaVersion", this.mLastJalretiaVersion);
    statistics.putString("lastZimbraVersion", this.mLastZimbraVersion);

    statistics.putLong("numBackupedItems", this.mCountBackupedItems);
    statistics.putLong("numDeletedItems", this.mCountDeletedItems);
    return statistics;
  }

  private final Clock mClock;
}
