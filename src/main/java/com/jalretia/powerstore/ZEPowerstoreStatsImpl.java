/*
 * Loads persisted move statistics from a store accessor's stats file into counters, gathers the
 * current run's moved items and read and written bytes through the register methods, and on close
 * folds them into the totals and writes the last and total values, the duration and the outcome
 * back. A write-mode instance stamps the start time and the move dates and stores a "Failed"
 * outcome before any moving happens; close(int) later replaces it. The expected order is:
 * construct, call the register methods, then call close or close(int) once. A read-only instance
 * changes only the path, the policies and possibly the default outcome.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.UnableToReadWriteFileError;
import com.jalretia.lib.Error.UnableToUpdateStatsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZxFileStats;
import com.jalretia.lib.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ZEPowerstoreStatsImpl implements ZEPowerstoreStats
{
  /**
   * Opened in the constructor with the same writeOperation flag; every value this class stores or
   * returns goes through it.
   */
  private ZxFileStats mStats;
  /**
   * Keys in the stats file: the *_LAST keys hold the most recent write run's values, and the
   * *_TOTAL keys add up across all write runs.
   */
  public static String FILENAME       = "ZxPowerstoreStat";
  public static String KEY_MOVED_LAST = "lastItemsMoved";
  public static String KEY_MOVED_TOTAL= "totalItemsMoved";
  public static String KEY_CURRENT_ID = "currentID";
  public static String KEY_WRITTEN_LAST = "bytesWritten";
  public static String KEY_READ_LAST  = "bytesRead";
  public static String KEY_READ_TOTAL  = "bytesReadTotal";
  public static String KEY_WRITTEN_TOTAL = "bytesWrittenTotal";
  public static String KEY_IS_CURRENT = "isCurrent";
  public static String KEY_LAST_POLICIES = "lastPolicies";
  public static String KEY_MOVE_FIRST = "firstMoveDate";
  public static String KEY_LAST_MOVE_TIME = "lastMoveDate";
  public static String KEY_LAST_MOVE_DURATION = "lastElapsedTime";
  public static String KEY_PATH = "path";
  public static String KEY_LAST_OUTCOME = "lastSuccessful";

  /**
   * Outcome codes for close(int); outcomeMap turns each one into the string that is stored, so
   * close(INTERRUPTED) stores "Interrupted".
   */
  public static int SUCCESSFUL = 0;
  public static int INTERRUPTED= 1;
  public static int FAILED = 2;
  public static int NONE = 3;
  private static final Map<Integer, String> outcomeMap;

  static {
    outcomeMap = new HashMap<Integer, String>();
    outcomeMap.put(SUCCESSFUL, "Success");
    outcomeMap.put(FAILED, "Failed");
    outcomeMap.put(NONE, "None");
    outcomeMap.put(INTERRUPTED, "Interrupted");
  }

  /**
   * Last and Total values start as loaded from the file; the Current counters start at zero in
   * each instance and grow only through the register methods.
   */
  private Long    mMovedLast  = 0L;
  private Long    mMovedTotal = 0L;
  private Long    mMovedCurrent  = 0L;
  private Long    mReadLast    = 0L;
  private Long    mWrittenLast = 0L;
  private Long    mWrittenTotal = 0L;
  private Long    mReadTotal   = 0L;
  private Long    mWrittenCurrent  = 0L;
  private Long    mReadCurrent     = 0L;

  /**
   * Set only on the write path, which is the only path in close(int) that reads it.
   */
  private Long mTimeStartOperation;
  private final boolean writeOperation;

  public ZEPowerstoreStatsImpl(StoreAccessor storeAccessor, boolean writeOperation) throws ZxError
  {
    mStats = new ZxFileStats(storeAccessor.getStatsFile(), writeOperation);

    // Read before any counter is loaded, because it decides which moved-count key feeds which
    // field.
    String lastVersion = (String)mStats.get("lastJalreTiaVersion");
    // stats written by version 1.4.0 hold the last and total moved counts under swapped keys
    if(lastVersion != null && lastVersion.equals("1.4.0"))
    {
      if (mStats.get(KEY_MOVED_LAST) != null)
        mMovedTotal = mStats.getLong(KEY_MOVED_LAST);

      if (mStats.get(KEY_MOVED_TOTAL) != null)
        mMovedLast = mStats.getLong(KEY_MOVED_TOTAL);
    }
    else
    {
      if (mStats.get(KEY_MOVED_LAST) != null)
        mMovedLast = mStats.getLong(KEY_MOVED_LAST);

      if (mStats.get(KEY_MOVED_TOTAL) != null)
        mMovedTotal = mStats.getLong(KEY_MOVED_TOTAL);
    }

    // Each value replaces its zero default only when the key is present, so a new stats file
    // leaves every counter at 0.
    if (mStats.get(KEY_WRITTEN_TOTAL) != null)
      mWrittenTotal = mStats.getLong(KEY_WRITTEN_TOTAL);

    if (mStats.get(KEY_WRITTEN_LAST) != null)
      mWrittenLast = mStats.getLong(KEY_WRITTEN_LAST);

    if (mStats.get(KEY_READ_TOTAL) != null)
      mReadTotal = mStats.getLong(KEY_READ_TOTAL);

    if (mStats.get(KEY_READ_LAST) != null)
      mReadLast = mStats.getLong(KEY_READ_LAST);

    // Stores "None" for a file that has no outcome yet, so getLastOutcome has a value to return.
    if (mStats.get(KEY_LAST_OUTCOME) == null) {
      mStats.set(KEY_LAST_OUTCOME, outcomeMap.get(NONE));
    }

    // The path is rewritten on every construction, read-only or not.
    mStats.set(KEY_PATH, storeAccessor.getRootPath());

    this.writeOperation = writeOperation;
    if(writeOperation) {
      mTimeStartOperation = System.currentTimeMillis();

      // The first move date is stored only once, on the first write run, and is never overwritten
      // afterwards.
      if (mStats.get(KEY_MOVE_FIRST) == null)
        mStats.set(KEY_MOVE_FIRST, mTimeStartOperation);

      mStats.set(KEY_LAST_MOVE_TIME, mTimeStartOperation);
      // Marked as failed up front, so a run that never reaches close(int) stays recorded as
      // failed.
      mStats.set(KEY_LAST_OUTCOME, outcomeMap.get(FAILED));
      try {
        // Closes the store straight away; a read/write failure here is rethrown as
        // UnableToUpdateStatsError.
        mStats.close();
      } catch (UnableToReadWriteFileError ex){
        throw new UnableToUpdateStatsError();
      }
    }
  }

  public String getLastOutcome()
  {
    return mStats.get(KEY_LAST_OUTCOME).toString();
  }

  public void registerMoved(int moved)
  {
    // Counts only for this run and is saved only by close(int) on a write instance.
    mMovedCurrent += moved;
  }

  public void registerRead(long size)
  {
    mReadCurrent += size;
  }

  public void registerWritten(long size)
  {
    mWrittenCurrent += size;
  }

  public void registerLastPolicies(String policies) throws ZxError
  {
    // Set directly on mStats, unlike the counters, so it is stored whether or not the instance is
    // in write mode.
    mStats.set(KEY_LAST_POLICIES, policies);
  }

  public void close() throws ZxError
  {
    // Closing without an outcome records the run as successful.
    close(SUCCESSFUL);
  }

  public void close(int outcome) throws ZxError
  {
    // A read-only instance writes no counters, duration or outcome; it only closes the store.
    if(!writeOperation)
    {
      mStats.close();
      return;
    }
    long now = System.currentTimeMillis();
    // The elapsed time since the constructor, for example a start at 1000 ms and a close at 4500
    // ms gives 3500 ms.
    long movementsTimeMillis = now - mTimeStartOperation;

    // For example, a stored total of 10 and 3 moved in this run give a total of 13 and a last
    // value of 3.
    mMovedTotal += mMovedCurrent;
    mWrittenTotal += mWrittenCurrent;
    mReadTotal += mReadCurrent;
    mMovedLast = mMovedCurrent;
    mReadLast = mReadCurrent;
    mWrittenLast = mWrittenCurrent;

    mStats.set(KEY_MOVED_LAST, mMovedLast);
    mStats.set(KEY_MOVED_TOTAL, mMovedTotal);
    mStats.set(KEY_WRITTEN_TOTAL, mWrittenTotal);
    mStats.set(KEY_WRITTEN_LAST, mWrittenLast);
    mStats.set(KEY_READ_TOTAL, mReadTotal);
    mStats.set(KEY_READ_LAST, mReadLast);

    mStats.set(KEY_LAST_MOVE_DURATION, movementsTimeMillis);
    mStats.set(KEY_LAST_OUTCOME, outcomeMap.get(outcome));
    mStats.close();
  }

  public JSONObject getStatistics()
  {
    return mStats.getAllStats();
  }
}
