/*
 * Wraps a ZxFileStats statistics file for one backup run. In write mode the constructor records
 * the backup path, marks the outcome as Failed, sets the first-scan time once and the last-scan
 * time on every run, and closes the file before reopening it. Callers then update counters with
 * set and finish with close(outcome), which writes the outcome label. The public key and outcome
 * constants name the JSON fields, and outcomeMap turns outcome codes into their stored labels.
 */
package com.jalretia.backup;

import com.jalretia.lib.Error.UnableToReadWriteFileError;
import com.jalretia.lib.Error.UnableToUpdateStatsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZxFileStats;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.File;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ZEBackupStats
{
  public static String FILENAME_BACKUP_STAT = "/backupstat";
  public static String FILENAME_PURGE_STAT  = "/purgestats";

  public static String KEY_BACKUP_PATH                    = "backupPath";
  private static String KEY_FIRST_SCAN                    = "firstScan";
  private static String KEY_LAST_SCAN                     = "lastScan";
  public static String KEY_COUNT_TOTAL_ACCOUNTS           = "numTotalAccounts";
  public static String KEY_COUNT_BACKUPPED_ACCOUNTS       = "numBackuppedAccounts";
  public static String KEY_COUNT_ACTIVE_BACKUPPED_ACCOUNTS= "numActiveBackuppedAccounts";
  public static String KEY_COUNT_DELETED_ACCOUNTS         = "numDeletedAccounts";
  public static String KEY_COUNT_DELETED_ITEMS            = "numDeletedItems";
  public static String KEY_COUNT_PURGED_FILES             = "numPurgedFiles";
  public static String KEY_COUNT_PURGED_ITEMS             = "numPurgedItems";
  public static String KEY_COUNT_PURGED_ACCOUNTS          = "numPurgedAccounts";
  public static String KEY_COUNT_ZIMBRA_ITEMS             = "numZimbraItems";
  public static String KEY_COUNT_BACKUPPED_ITEMS          = "numBackuppedItems";
  public static String KEY_COUNT_ITEMS_PER_SECOND         = "numItemsPerSecond";
  public static String KEY_IS_DEEP                        = "isDeep";
  public static String KEY_LAST_OUTCOME                   = "lastSuccessful";

  /**
   * Outcome codes passed to close(int); each one is turned into its label through outcomeMap.
   */
  public static int SUCCESSFUL = 0;
  public static int INTERRUPTED = 1;
  public static int FAILED = 2;
  public static int NONE = 3;

  private final boolean writeOperation;
  private ZxFileStats mStats;
  private final static Map<Integer, String> outcomeMap;
  static {
    outcomeMap = new HashMap<Integer, String>();
    outcomeMap.put(SUCCESSFUL, "Success");
    outcomeMap.put(FAILED, "Failed");
    outcomeMap.put(NONE, "None");
    outcomeMap.put(INTERRUPTED, "Interrupted");
  }

  public ZEBackupStats(
    File fileStats, boolean writeOperation
  )  throws ZxError
  {
    this.writeOperation = writeOperation;

    try
    {
      if(writeOperation) {
        mStats = new ZxFileStats(fileStats, writeOperation);
        mStats.set(KEY_BACKUP_PATH, fileStats.getParent().getPath());
        // The run is recorded as Failed until close writes its real outcome, so a run that never
        // closes reads as failed.
        mStats.set(KEY_LAST_OUTCOME, outcomeMap.get(FAILED));

        long now = System.currentTimeMillis();
        // The first-scan time is written only when it is absent, so it keeps the value from the
        // earliest run.
        if (!(mStats.getAllStats().containsKey(KEY_FIRST_SCAN))) {
          mStats.set(KEY_FIRST_SCAN, now);
        }

        mStats.set(KEY_LAST_SCAN, now);
        try {
          mStats.close(); //Close file to avoid lock of File stream.
        } catch (UnableToReadWriteFileError e) {
          throw new UnableToUpdateStatsError();
        }
      }
      // This reopen happens in both modes; in read mode it is the only time the file is opened.
      mStats = new ZxFileStats(fileStats, writeOperation);

    }
    catch (Exception e)
    {
      // A null mStats means the file could not be opened at all, so the error is rethrown, and a
      // non-ZxError is wrapped in RuntimeException.
      if (mStats == null) {
        if (e instanceof ZxError) {
          throw (ZxError) e;
        }
        throw new RuntimeException(e);
      }
      // A failure after the stats file was first opened falls back to zeroed counters and timestamps.
      emptyStats( fileStats.getParent().getPath().toString() );
    }
  }

  /**
   * Resets every key to zero or false, and any error during the reset is silently dropped.
   */
  private void emptyStats(String backupPath){
    try {
      mStats.set(KEY_BACKUP_PATH, backupPath);
      mStats.set(KEY_FIRST_SCAN, 0L);
      mStats.set(KEY_LAST_SCAN, 0L);
      mStats.set(KEY_COUNT_TOTAL_ACCOUNTS, 0);
      mStats.set(KEY_COUNT_BACKUPPED_ACCOUNTS, 0);
      mStats.set(KEY_COUNT_ACTIVE_BACKUPPED_ACCOUNTS, 0);
      mStats.set(KEY_COUNT_DELETED_ACCOUNTS, 0);
      mStats.set(KEY_COUNT_DELETED_ITEMS, 0);
      mStats.set(KEY_COUNT_PURGED_FILES, 0);
      mStats.set(KEY_COUNT_PURGED_ITEMS, 0);
      mStats.set(KEY_COUNT_PURGED_ACCOUNTS, 0);
      mStats.set(KEY_COUNT_ZIMBRA_ITEMS, 0);
      mStats.set(KEY_COUNT_BACKUPPED_ITEMS, 0);
      mStats.set(KEY_COUNT_ITEMS_PER_SECOND, 0);
      mStats.set(KEY_IS_DEEP, false);
      mStats.set(KEY_LAST_OUTCOME, false);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * A ZxError from the underlying write is swallowed, so a failed update goes unnoticed by the
   * caller.
   */
  public void set(String statKey, Object statValue) {
    try {
      mStats.set(statKey, statValue);
    } catch (ZxError e) {
      //Ignore.
    }
  }

  /**
   * Closes the stats and records the run as successful.
   */
  public void close() throws ZxError, IOException {
    ZEBackupStats.this.close(ZEBackupStats.SUCCESSFUL);
  }

  /**
   * In write mode a success label is always written, but other outcomes are written only when
   * mStats.exists() is true; otherwise the Failed label set by the constructor stays. For example,
   * close(INTERRUPTED) stores "Interrupted" only when the stats exist. The file is closed in both
   * modes.
   */
  public void close(int outcome) throws ZxError, IOException {
    if(writeOperation)
    {
      if (outcome == ZEBackupStats.SUCCESSFUL || mStats.exists()) {
        mStats.set(KEY_LAST_OUTCOME, outcomeMap.get(outcome));
      }
    }
    mStats.close();
  }

  public JSONObject getStatistics() {
    return mStats.getAllStats();
  }
}
