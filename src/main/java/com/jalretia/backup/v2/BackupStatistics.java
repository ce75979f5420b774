/*
 * Collects counters and markers for one backup pass: callers bump per-account, per-item and
 * per-digest counts, record the Jalretia and Zimbra versions and builds they run on, and stamp
 * scan times from an injected Clock. Every method is synchronized on the instance, so increments
 * and reads from several threads do not interleave or lose updates. The first/last pairs share one
 * rule: a setLast method also fills the matching first field while that field is still empty.
 * setTime applies the same rule to the scan timestamps while the first scan is not positive.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class BackupStatistics
{
  /**
   * Counters are plain ints starting at zero and only grow by one per increment call; past
   * Integer.MAX_VALUE a further ++ wraps to a negative value.
   */
  protected int mCountAccounts = 0;
  protected int mCountActiveAccounts = 0;
  protected int mCountBackupedAccounts = 0;
  protected int mCountBackupedItems = 0;
  protected int mCountNewAccounts = 0;
  protected int mCountUpdatedAccounts = 0;
  protected int mCountNewItems = 0;
  protected int mCountUpdatedItems = 0;


  /**
   * Stays empty until setBackupPath replaces it; getBackupPath returns whatever was last set, with
   * no check on the path.
   */
  protected String mBackupPath = "";

  protected int mCountCheckedAccounts = 0;
  protected int mCountCheckedItems = 0;
  protected String mLastAccount = "";

  public static final String KEY_COUNT_CHECKED_DIGESTS = "numCheckedDigests";
  /**
   * Unlike most counters this one is a long, and getCountCheckedDigests returns it as such.
   */
  protected long mCountCheckedDigests = 0;
  public static final String KEY_CHECKED_ACCOUNTS = "numCheckedAccounts";
  public static final String KEY_CHECKED_ITEMS = "numCheckedItems";
  public static final String KEY_COUNT_BACKUPED_ACCOUNTS = "numBackupedAccounts";
  public static final String KEY_COUNT_UPDATED_ACCOUNTS = "numUpAccounts";
  public static final String KEY_COUNT_NEW_ACCOUNTS = "numNewAccounts";
  public static final String KEY_COUNT_UPDATED_ITEMS = "numUpItems";
  public static final String KEY_COUNT_NEW_ITEMS    = "numNewItems";

  public static final String KEY_COUNT_ACCOUNTS = "numTotalAccounts";
  public static final String KEY_COUNT_ACTIVE_ACCOUNTS = "numActiveBackupedAccounts";
  public static final String KEY_COUNT_BACKUPED_ITEMS = "numBackupedItems";

  /**
   * An empty string marks a first or last value as not yet recorded; the setLast methods rely on
   * isEmpty() of the first field to decide whether to fill it too.
   */
  protected String mFirstJalretiaVersion = "";
  protected String mLastJalretiaBuild = "";
  protected String mFirstJalretiaBuild = "";
  protected String mLastJalretiaVersion = "";
  protected String mFirstZimbraVersion = "";
  protected String mLastZimbraVersion = "";

  public static final String KEY_FIRST_JALRETIA_VERSION = "firstJalreTiaVersion";
  public static final String KEY_LAST_JALRETIA_BUILD = "lastJalreTiaBuild";
  public static final String KEY_FIRST_JALRETIA_BUILD = "firstJalreTiaBuild";
  public static final String KEY_FIRST_SCAN = "firstScan";
  public static final String KEY_LAST_SCAN = "lastScan";
  public static final String KEY_LAST_JALRETIA_VERSION = "lastJalreTiaVersion";
  public static final String KEY_FIRST_ZIMBRA_VERSION = "firstZimbraVersion";
  public static final String KEY_LAST_ZIMBRA_VERSION = "lastZimbraVersion";

  /**
   * Timestamps are in whatever unit Clock.now() returns, and zero means the scan time was never
   * set.
   */
  protected long mFirstScan = 0;
  protected long mLastScan = 0;
  public static final String KEY_IS_DEEP = "isDeep";
  protected boolean mIsDeep = false;
  /**
   * Read on every setTime and updateLastDeepScanTime call; the no-argument constructor fills it
   * with ActualClock.sInstance, and the other constructor takes any Clock.
   */
  protected final Clock mClock;

  public static final String KEY_COUNT_ITEMS_PER_SECOND = "itemsPerSecond";
  /**
   * Not computed here: it holds only the last value given to setItemsPerSecond.
   */
  protected long mCountItemsPerSecond = 0;

  public synchronized boolean isCreatedFromScratch()
  {
    return mCreatedFromScratch;
  }

  public synchronized void setCreatedFromScratch(boolean creatingFromScratch)
  {
    mCreatedFromScratch = creatingFromScratch;
  }

  /**
   * Declared after its accessors but initialised with the other fields, so it is false until
   * setCreatedFromScratch is called.
   */
  protected boolean mCreatedFromScratch = false;

  public BackupStatistics()
  {
    this(ActualClock.sInstance);
  }

  /**
   * The clock is stored without a null check; a null clock makes setTime and
   * updateLastDeepScanTime throw NullPointerException on mClock.now().
   */
  public BackupStatistics(Clock clock)
  {
    mClock = clock;
  }

  public synchronized void incrementCheckedDigests()
  {
    ++mCountCheckedDigests;
  }

  protected int mCountDeletedAccounts = 0;
  protected int mCountDeletedItems = 0;
  public static final String KEY_COUNT_DELETED_ACCOUNTS = "numDeletedAccounts";
  public static final String KEY_COUNT_DELETED_ITEMS = "numDeletedItems";

  public static final String KEY_COUNT_PURGED_DIGEST = "numPurgedDigests";
  public static final String KEY_COUNT_PURGED_ACCOUNTS = "numPurgedAccounts";
  public static final String KEY_COUNT_PURGED_ITEMS = "numPurgedItems";
  public static final String KEY_COUNT_PURGED_SERVER_CUSTOMIZATIONS = "numPurgedServerCustom";
  public static final String KEY_COUNT_PURGED_SERVER_CONFIGURATIONS = "numPurgedServerConf";
  public static final String KEY_COUNT_SKIPPED_ACCOUNTS_BY_COS = "numSkippedAccounts";
  protected int mCountPurgedDigest = 0;
  protected int mCountPurgedItems = 0;
  protected int mCountPurgedAccounts = 0;
  protected String mLastOutcome = "";
  protected int mCountPurgedServerConfigurations = 0;

  public static final String KEY_COUNT_DIGESTS = "numContentFiles";
  protected int mCountDigests = 0;
  protected int mCountIoError = 0;
  protected int mCountSkippedAccountByCos = 0;
  protected int mCountSkippedItems = 0;
  protected int mCountSkippedFiles = 0;

  public static final String KEY_LAST_ACCOUNT = "lastAccount";

  public static final String KEY_LAST_DEEP_SCAN = "lastDeepScan";
  protected long mLastDeepScan = 0;

  public synchronized void incrementDeletedAccounts()
  {
    ++mCountDeletedAccounts;
  }

  public synchronized void incrementDeletedItems()
  {
    ++mCountDeletedItems;
  }

  public synchronized void incrementPurgedDigests()
  {
    ++mCountPurgedDigest;
  }

  public synchronized void incrementPurgedServerConfigurations()
  {
    ++mCountPurgedServerConfigurations;
  }

  public synchronized void incrementPurgedItems()
  {
    ++mCountPurgedItems;
  }

  public synchronized void incrementPurgedAccounts()
  {
    ++mCountPurgedAccounts;
  }

  public synchronized void incrementUpdatedAccounts()
  {
    ++mCountUpdatedAccounts;
  }

  public synchronized void incrementNewAccounts()
  {
    ++mCountNewAccounts;
  }

  public synchronized void incrementUpdatedItems()
  {
    ++mCountUpdatedItems;
  }

  public synchronized void incrementNewItems()
  {
    ++mCountNewItems;
  }

  public synchronized void incrementBackupedItems()
  {
    ++mCountBackupedItems;
  }

  public synchronized void setItemsPerSecond(long itemsPerSecond)
  {
    mCountItemsPerSecond = itemsPerSecond;
  }

  public synchronized void setIsDeep(boolean isDeep)
  {
    mIsDeep = isDeep;
  }

  /**
   * Takes a boxed Long, so passing null throws NullPointerException on unboxing; setTime passes a
   * primitive long, which is boxed here.
   */
  public synchronized void setFirstScan(Long firstScan)
  {
    mFirstScan = firstScan;
  }

  public synchronized void setLastOutcome(String outcome)
  {
    mLastOutcome = outcome;
  }

  /**
   * Reads the clock once so first and last scan match on the first call; for example, at now=1000
   * with mFirstScan=0 both become 1000, and a later call at now=2000 leaves first at 1000 and sets
   * last to 2000. A first scan set to zero or a negative value counts as unset and is overwritten.
   */
  public synchronized void setTime()
  {
    long now = mClock.now();
    if(mFirstScan <= 0)
    {
      setFirstScan(now);
    }
    mLastScan = now;
  }

  public synchronized void setFirstJalreTiaBuild(String jalretiaBuild)
  {
    mFirstJalretiaBuild = jalretiaBuild;
  }

  public synchronized void setFirstJalreTiaVersion(String jalretiaVersion)
  {
    mFirstJalretiaVersion = jalretiaVersion;
  }

  /**
   * First-build example: with the first build empty, a call with "b1" sets both first and last to
   * "b1"; a later call with "b2" changes only the last. Arguments should be non-null: a null
   * stored as a first value makes this isEmpty() check throw.
   */
  public synchronized void setLastJalreTiaBuild(String jalretiaBuild)
  {
    if(mFirstJalretiaBuild.isEmpty())
    {
      setFirstJalreTiaBuild(jalretiaBuild);
    }
    mLastJalretiaBuild = jalretiaBuild;
  }

  /**
   * Same first-fill rule as setLastJalreTiaBuild, applied to the Jalretia version pair.
   */
  public synchronized void setLastJalreTiaVersion(String jalretiaVersion)
  {
    if(mFirstJalretiaVersion.isEmpty())
    {
      setFirstJalreTiaVersion(jalretiaVersion);
    }
    mLastJalretiaVersion = jalretiaVersion;
  }

  public synchronized void setFirstZimbraVersion(String zimbraVersion)
  {
    mFirstZimbraVersion = zimbraVersion;
  }

  /**
   * Same first-fill rule, applied to the Zimbra version pair.
   */
  public synchronized void setLastZimbraVersion(String zimbraVersion)
  {
    if(mFirstZimbraVersion.isEmpty())
    {
      setFirstZimbraVersion(zimbraVersion);
    }
    mLastZimbraVersion = zimbraVersion;
  }

  public synchronized Container getStatistics()
  {
    return new ContainerImpl();
  }

  public synchronized Container getContainer()
  {
    return new ContainerImpl();
  }

  public synchronized long getLastScan()
  {
    return mLastScan;
  }

  /**
   * Replaces the count that incrementActiveAccounts adds to, so a call made after some increments
   * discards them.
   */
  public synchronized void setCountLocalActiveAccounts(int count)
  {
    mCountActiveAccounts = count;
  }

  public synchronized void incrementActiveAccounts()
  {
    ++mCountActiveAccounts;
  }

  public synchronized void setBackupPath(String path)
  {
    mBackupPath = path;
  }

  public synchronized String getBackupPath()
  {
    return mBackupPath;
  }

  public synchronized int getCountPurgedItems()
  {
    return mCountPurgedItems;
  }

  public synchronized long getCountItemsPerSecond()
  {
    return mCountItemsPerSecond;
  }

  public synchronized int getCountUpdatedAccounts()
  {
    return mCountUpdatedAccounts;
  }

  public synchronized int getCountNewAccounts()
  {
    return mCountNewAccounts;
  }

  public synchronized int getCountUpdatedItems()
  {
    return mCountUpdatedItems;
  }

  public synchronized int getCountNewItems()
  {
    return mCountNewItems;
  }

  public synchronized int getCountCheckedItems()
  {
    return mCountCheckedItems;
  }

  public synchronized void incrementCheckedItems()
  {
    ++mCountCheckedItems;
  }

  public synchronized void incrementCheckedAccounts()
  {
    ++mCountCheckedAccounts;
  }

  public synchronized int getCheckedAccounts()
  {
    return mCountCheckedAccounts;
  }

  public synchronized int getCountDigests()
  {
    return mCountDigests;
  }

  /**
   * Increments mCountDigests, the same counter getCountDigests returns.
   */
  public synchronized void incrementNewDigests()
  {
    ++mCountDigests;
  }

  public synchronized int getCountIOErrors()
  {
    return mCountIoError;
  }

  public synchronized void incrementIOErrors()
  {
    ++mCountIoError;
  }

  public synchronized int getCountSkippedAccountsByCOS()
  {
    return mCountSkippedAccountByCos;
  }

  public synchronized void incrementSkippedAccountsByCOS()
  {
    ++mCountSkippedAccountByCos;
  }

  public synchronized int getCountSkippedItems()
  {
    return mCountSkippedItems;
  }

  public synchronized void incrementSkippedItems()
  {
    ++mCountSkippedItems;
  }

  public synchronized int getCountSkippedFiles()
  {
    return mCountSkippedFiles;
  }

  public synchronized void incrementSkippedFiles()
  {
    ++mCountSkippedFiles;
  }

  public synchronized void setLastAccount(String id)
  {
    mLastAccount = id;
  }

  public synchronized long getCountCheckedDigests()
  {
    return mCountCheckedDigests;
  }

  public synchronized long getLastDeepScan()
  {
    return mLastDeepScan;
  }

  /**
   * Stamps only the deep-scan time; it leaves mLastScan, mFirstScan and mIsDeep as they are.
   */
  public synchronized void updateLastDeepScanTime()
  {
    mLastDeepScan = mClock.now();
  }
}
