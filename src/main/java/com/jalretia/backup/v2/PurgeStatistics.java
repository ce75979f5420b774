/*
 * Counts the work of one purge run on top of BackupStatistics. It can be started empty or restored
 * from a saved Container, and it serializes back with the same keys. getStatistics derives items
 * per second from checked items and the time elapsed since this object was created. setVersions
 * stamps the current build and version values as the latest ones.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.lib.ZimbraVersion;

public class PurgeStatistics extends BackupStatistics
{
  private long mStartTime;
  public PurgeStatistics()
  {
    // mClock comes from the superclass, and the start time marks when the rate measurement begins.
    this.mStartTime = mClock.now();
  }

  /**
   * A missing key leaves its counter at 0. The start time is reset to now, so restored
   * checked-item counts are divided only by time elapsed since this restore.
   */
  public PurgeStatistics(Container container)
  {
    this.mCountAccounts                     = container.optInt("numTotalAccounts", 0);
    this.mCountCheckedAccounts              = container.optInt("numCheckedAccounts", 0);
    this.mCountCheckedItems                 = container.optInt("numCheckedItems", 0);
    this.mCountPurgedAccounts               = container.optInt("numPurgedAccounts", 0);
    this.mCountPurgedItems                  = container.optInt("numPurgedItems", 0);
    this.mCountPurgedDigest                 = container.optInt("numPurgedDigests", 0);
    this.mCountPurgedServerConfigurations   = container.optInt("numPurgedServerConf", 0);
    this.mCountItemsPerSecond               = container.optLong("itemsPerSecond", 0);
    this.mStartTime = mClock.now();
  }

  public void setTotalAccount(int totalAccount)
  {
    this.mCountAccounts = totalAccount;
  }

  @Override
  public Container getStatistics()
  {
    long endTime = mClock.now();
    // Elapsed milliseconds as a double. A value of 0 is replaced by 1 so the division never sees
    // zero.
    double time = (double) (endTime - this.mStartTime);
    if(time == 0)
    {
      time = 1;
    }
    // The count is per millisecond, multiplied by 1000 for per second. For example, 5000 checked
    // items over 2000 ms give 2500, and the int cast drops any fraction.
    double itemsPerSecond = ((double) this.mCountCheckedItems / time) * 1000;
    this.setItemsPerSecond((int) itemsPerSecond);

    return this.getContainer();
  }

  @Override
  public Container getContainer()
  {
    Container statistics     = new ContainerImpl();
    // Keys here must match those read by the Container constructor for a saved state to
    // round-trip.
    statistics              .putLong("numTotalAccounts",              this.mCountAccounts);
    statistics              .putLong("numCheckedAccounts",            this.mCountCheckedAccounts);
    statistics              .putLong("numCheckedItems",               this.mCountCheckedItems);
    statistics              .putLong("itemsPerSecond",                this.mCountItemsPerSecond);
    statistics              .putLong("numPurgedAccounts",             this.mCountPurgedAccounts);
    statistics              .putLong("numPurgedItems",                this.mCountPurgedItems);
    statistics              .putLong("numPurgedDigests",              this.mCountPurgedDigest);
    statistics              .putLong("numPurgedServerConf",           this.mCountPurgedServerConfigurations);
    return statistics;
  }

  /**
   * Writes the last build id, the JalretiaVersion.current string and the ZimbraVersion.current
   * string into the inherited fields.
   */
  public void setVersions()
  {
    this.setLastJalreTiaBuild("f05460b2622f19a08c3c5aef60d87e3fd37bff13");

    this.setLastJalreTiaVersion(
      JalretiaVersion.current.toString()
    );

    this.setLastZimbraVersion(
      ZimbraVersion.current.toString()
    );
  }

  /**
   * Zeroes the counters only. The start time and the stored rate are kept, and getStatistics
   * overwrites the rate anyway.
   */
  public void reset()
  {
    this.mCountPurgedAccounts                 = 0;
    this.mCountPurgedItems                    = 0;
    this.mCountPurgedDigest                   = 0;
    this.mCountPurgedServerConfigurations     = 0;
    this.mCountCheckedAccounts                = 0;
    this.mCountCheckedItems                   = 0;
    this.mCountAccounts                       = 0;
  }
}
