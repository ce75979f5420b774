/*
 * Tracks the totals of a scan on top of BackupStatistics. The Container constructor restores every
 * field from its key, getContainer writes them back under the same keys, and getStatistics first
 * refreshes the items-per-second rate. update stamps the time and the current build and versions,
 * and reset zeroes the counters. These four methods synchronize on the instance, so a snapshot
 * never interleaves with an update or reset made through them.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.lib.ZimbraVersion;

public class ScanStatistics extends BackupStatistics
{
  private long mStartTime;

  public ScanStatistics()
  {
    // mClock is inherited. The start time is the base of the rate computed in getStatistics.
    this.mStartTime = mClock.now();
  }

  /**
   * A missing key yields 0 or "". Several keys differ from field names: numSkippedAccounts,
   * numUpAccounts, numUpItems, numContentFiles and numActiveBackupedAccounts, so changing one
   * means changing getContainer too.
   */
  public ScanStatistics( Container container)
  {
    this.mLastJalretiaVersion     = container.optString("lastJalreTiaVersion", "");
    this.mFirstJalretiaVersion     = container.optString("firstJalreTiaVersion", "");
    this.mFirstJalretiaBuild      = container.optString("firstJalreTiaBuild", "");
    this.mLastJalretiaBuild       = container.optString("lastJalreTiaBuild", "");
    this.mLastZimbraVersion      = container.optString("lastZimbraVersion", "");
    this.mFirstZimbraVersion      = container.optString("firstZimbraVersion", "");
    this.mCountCheckedAccounts     = container.optInt("numCheckedAccounts", 0);
    this.mCountBackupedItems        = container.optInt("numBackupedItems", 0);
    this.mCountSkippedAccountByCos = container.optInt("numSkippedAccounts", 0);
    this.mCountUpdatedAccounts    = container.optInt("numUpAccounts", 0);
    this.mCountNewAccounts        = container.optInt("numNewAccounts", 0);
    this.mCountCheckedItems           = container.optInt("numCheckedItems", 0);
    this.mCountUpdatedItems        = container.optInt("numUpItems", 0);
    this.mCountNewItems           = container.optInt("numNewItems", 0);
    this.mCountDigests     = container.optInt("numContentFiles", 0);
    this.mLastAccount        = container.optString("lastAccount", "");
    this.mCountItemsPerSecond = container.optLong("itemsPerSecond", 0);
    this.mFirstScan = container.optLong("firstScan", 0);
    this.mLastScan = container.optLong("lastScan", 0);
    this.mCountActiveAccounts = container.optInt("numActiveBackupedAccounts", 0);
    this.mCountDeletedAccounts = container.optInt("numDeletedAccounts", 0);
    this.mCountDeletedItems = container.optInt("numDeletedItems", 0);
    this.mLastDeepScan = container.optLong("lastDeepScan", 0);
    // The start time is taken after restoring, so the rate divides all restored checked items by
    // time elapsed since this restore only.
    this.mStartTime = mClock.now();
  }

  @Override
  public synchronized Container getStatistics()
  {
    long endTime = mClock.now();
    // Elapsed milliseconds. Zero becomes 1 to avoid dividing by zero, which with doubles would
    // give Infinity or NaN.
    double time = (double) (endTime - this.mStartTime);
    if(time == 0)
    {
      time = 1;
    }
    // For example, 12000 checked items in 4000 ms give 12000 / 4000 * 1000 = 3000 per second, and
    // the int cast truncates any fraction.
    double itemsPerSecond = ((double) this.mCountCheckedItems / time) * 1000;
    this.setItemsPerSecond((int) itemsPerSecond);

    // getContainer is also synchronized, and the lock is reentrant, so this nested call does not
    // block.
    return this.getContainer();
  }

  @Override
  public synchronized Container getContainer()
  {
    // Field-to-key pairs mirror the Container constructor so a saved state can be read back.
    Container statistics     = new ContainerImpl();
    statistics              .putString("lastJalreTiaVersion",             this.mLastJalretiaVersion);
    statistics              .putString("firstJalreTiaVersion",             this.mFirstJalretiaVersion);
    statistics              .putString("firstJalreTiaBuild",              this.mFirstJalretiaBuild);
    statistics              .putString("lastJalreTiaBuild",               this.mLastJalretiaBuild);
    statistics              .putString("lastZimbraVersion",              this.mLastZimbraVersion);
    statistics              .putString("firstZimbraVersion",              this.mFirstZimbraVersion);
    statistics              .putLong("numCheckedAccounts",               this.mCountCheckedAccounts);
    statistics              .putLong("numBackupedItems",                  this.mCountBackupedItems);
    statistics              .putLong("numUpAccounts",                    this.mCountUpdatedAccounts);
    statistics              .putLong("numNewAccounts",                   this.mCountNewAccounts);
    statistics              .putLong("numCheckedItems",                      this.mCountCheckedItems);
    statistics              .putLong("numUpItems",                       this.mCountUpdatedItems);
    statistics              .putLong("numNewItems",                      this.mCountNewItems);
    statistics              .putLong("itemsPerSecond",                   this.mCountItemsPerSecond);
    statistics              .putLong("firstScan",                        this.mFirstScan);
    statistics              .putLong("lastScan",                         this.mLastScan);
    statistics              .putLong("numActiveBackupedAccounts",        this.mCountActiveAccounts);
    statistics              .putLong("numDeletedAccounts",               this.mCountDeletedAccounts);
    statistics              .putLong("numDeletedItems",                  this.mCountDeletedItems);
    statistics              .putLong("numSkippedAccounts",               this.mCountSkippedAccountByCos);
    statistics              .putLong("numContentFiles",                  this.mCountDigests);
    statistics              .putLong("lastDeepScan",                  this.mLastDeepScan);
    return statistics;
  }

  public synchronized void update()
  {
    // setTime comes first, and the build and version values are then recorded as the latest ones.
    this.setTime();
    this.setLastJalreTiaBuild("f05460b2622f19a08c3c5aef60d87e3fd37bff13");

    this.setLastJalreTiaVersion(
      JalretiaVersion.current.toString()
    );

    this.setLastZimbraVersion(
      ZimbraVersion.current.toString()
    );
  }

  /**
   * Only counters are cleared. Version strings, scan timestamps, lastDeepScan, the stored rate and
   * mCountBackupedItems are kept.
   */
  public synchronized void reset()
  {
    this.mCountUpdatedAccounts                 = 0;
    this.mCountUpdatedItems                    = 0;
    this.mCountDeletedAccounts                 = 0;
    this.mCountDeletedItems                    = 0;
    this.mCountNewAccounts                     = 0;
    this.mCountNewItems                        = 0;
    this.mCountCheckedAccounts                 = 0;
    this.mCountCheckedItems                    = 0;
    this.mCountActiveAccounts                  = 0;
    this.mCountDigests                   = 0;
    this.mCountSkippedAccountByCos             = 0;
    this.mCountSkippedFiles = 0;
    this.mCountSkippedItems = 0;
  }
}
