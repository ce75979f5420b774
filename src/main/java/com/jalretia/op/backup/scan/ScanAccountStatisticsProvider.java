/*
 * Caches one ScanAccountStatistics per account, loading it from the destination backup store on
 * first request and stamping it with the store name, versions and current time. A lock guards the
 * map, but the load runs outside the lock, so a slow read for one account does not block lookups
 * for others.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.ScanAccountStatistics;
import com.jalretia.utils.JalretiaVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraVersion;

public class ScanAccountStatisticsProvider
{
  private final BackupStoreReadOnlyAccessor      mDestinationAccessor;
  private final Clock                            mClock;
  private final Map<ZimbraId, ScanAccountStatistics> mAccountStatisticsMap;
  private final Lock                             mLock;

  public ScanAccountStatisticsProvider(BackupStoreReadOnlyAccessor destinationAccessor)
  {
    this(destinationAccessor, ActualClock.sInstance);
  }

  public ScanAccountStatisticsProvider(
      BackupStoreReadOnlyAccessor destinationAccessor,
      Clock clock)
  {
    mDestinationAccessor = destinationAccessor;
    mClock = clock;
    mAccountStatisticsMap = new HashMap<>();
    mLock = new ReentrantLock();
  }

  public ScanAccountStatistics get(ZimbraId id)
  {
    return add(id);
  }

  /**
   * Check, load, recheck: if two threads miss the cache for the same id, both load, but only the
   * first to reach the second locked block stores its object, and the other returns that stored
   * one, so each id maps to a single instance.
   */
  private ScanAccountStatistics add(ZimbraId id)
  {
    mLock.lock();
    try
    {
      if(mAccountStatisticsMap.containsKey(id))
      {
        return mAccountStatisticsMap.get(id);
      }
    } finally
    {
      mLock.unlock();
    }

    ScanAccountStatistics accountStats;
    try
    {
      accountStats = mDestinationAccessor.readAccountScanStatistics(id);
    } catch (Exception e)
    {
      // Any exception from the read falls back to a fresh object built on the injected clock.
      accountStats = new ScanAccountStatistics(mClock);
    }

    // Loaded and fresh objects alike go through reset and the same stamping, so both paths give
    // the same starting state.
    accountStats.reset();
    accountStats.setBackupPath(mDestinationAccessor.getName());
    accountStats.setLastJalreTiaBuild("f05460b2622f19a08c3c5aef60d87e3fd37bff13");
    accountStats.setLastZimbraVersion(ZimbraVersion.current.toString());
    accountStats.setLastJalreTiaVersion(JalretiaVersion.current.toString());
    accountStats.setTime();


    mLock.lock();
    try
    {
      if(mAccountStatisticsMap.containsKey(id))
      {
        return mAccountStatisticsMap.get(id);
      }
      mAccountStatisticsMap.put(id, accountStats);
      return accountStats;
    } finally
    {
      mLock.unlock();
    }
  }
}
