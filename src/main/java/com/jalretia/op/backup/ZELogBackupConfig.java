package com.jalretia.op.backup;

import com.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import org.openzal.zal.Utils;

/**
 * Process-wide holder of per-log-file backup settings, keyed by file path and persisted with Java
 * serialization.
 */
public class ZELogBackupConfig implements Serializable {

  public class SingleLogFileConfig implements Serializable {
    private Integer hour;
    private Integer minute;
    private Boolean enabled;
    private Integer retention;
    private Boolean compressionEnabled;

    public SingleLogFileConfig(int hour, int minute, boolean enabled, int retention,
        boolean compressionEnabled) {
      this.hour = hour;
      this.minute = minute;
      this.enabled = enabled;
      this.retention = retention;
      this.compressionEnabled = compressionEnabled;
    }

    /**
     * Defaults are a backup at 00:05, enabled, kept 60 days and compressed.
     */
    public SingleLogFileConfig() {
      hour = 0;
      minute = 5;
      enabled = true;
      retention = 60;
      compressionEnabled = true;
    }

    public int getHour() {
      return hour;
    }

    public int getMinute() {
      return minute;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public int getRetention() {
      return retention;
    }

    public boolean isCompressionEnabled() {
      return compressionEnabled;
    }
  }

  public static final String LOG_CONFIG_FILE = "/opt/zimbra/conf/jalretia/logconfig";
  private static ZELogBackupConfig instance = null;
  private HashMap<String, SingleLogFileConfig> logBackupMap = null;

  /**
   * instance is assigned before the file is read. A missing, unreadable or unrecognised file
   * always leaves an empty map, so logBackupMap is never null afterwards.
   */
  private ZELogBackupConfig() {
    instance = this;
    try {
      FileInputStream fileIn =
          new FileInputStream(LOG_CONFIG_FILE);
      ObjectInputStream in = new ObjectInputStream(fileIn);
      // The map is trusted as read, because this cast does not check the key or value types.
      logBackupMap = (HashMap<String, SingleLogFileConfig>) in.readObject();
      in.close();
      fileIn.close();
    } catch (FileNotFoundException e) {
      logBackupMap = new HashMap<>();
      ZELog.backup.info("No log backup configuration file found");
    } catch (ClassNotFoundException e) {
      logBackupMap = new HashMap<>();
      ZELog.backup.err("Corrupted log backup configuration file");
    } catch (IOException e) {
      logBackupMap = new HashMap<>();
      ZELog.backup.err("Error reading log backup configuration file");
    }
  }

  /**
   * The file is read only on the first call. Later changes to the file are not seen until the
   * process restarts.
   */
  public static ZELogBackupConfig getInstance() {
    if (instance == null) {
      instance = new ZELogBackupConfig();
    }
    return instance;
  }

  /**
   * Add or modify the logFile entry in the config file of the backup of log files.
   * @param logFile the file of which we want to change the backup configuration.
   * @param hour the hour the backup will be executed.
   * @param minute the minute the backup will be executed.
   * @param enabled true if we want to backup this file, false otherwise.
   * @param retention the number of days we want to hold this backup.
   * @param compressionEnabled true if backups has to be zipped.
   * @return      true if the entry was added, false if it was modified.
   */
  public boolean addOrModifyEntry(String logFile, int hour, int minute, boolean enabled,
      int retention, boolean compressionEnabled) {
    return addOrModifyEntry(logFile,
        new SingleLogFileConfig(hour, minute, enabled, retention, compressionEnabled));
  }

  /**
   * Add or modify the logFile entry in the config file of the backup of log files.
   * @param logFile the file of which we want to change the backup configuration.
   * @param singleConfig the single file backup configuration.
   * @return true if the entry was added, false if it was modified.
   */
  public boolean addOrModifyEntry(String logFile, SingleLogFileConfig singleConfig) {
    // put returns the previous value, so true means the key was absent. A key that was mapped to
    // null also counts as added.
    boolean added = logBackupMap.put(logFile, singleConfig) == null;
    return added;
  }

  /**
   * Get the files backuppable
   * @return the Set of files
   */
  public Set<String> getBackuppedLogFiles() {
    // This is the live key view of the map. Later additions show through it, and removing from it
    // drops configuration entries.
    return logBackupMap.keySet();
  }

  /**
   * Return the backup configuration of a single file.
   * @param file the path of the file.
   * @return the SingleLogFileConfig.
   */
  public SingleLogFileConfig getFileConfig(String file) {
    return logBackupMap.get(file);
  }

  /**
   * Saves the configuration of the LogBackup on the log config file.
   *
   * @return true if the log backup config has been correctly saved, false otherwise.
   */
  public boolean saveLogBackupConfig() {
    // The whole file is overwritten with the current map. Changes made through addOrModifyEntry
    // are kept in memory only until this is called.
    File logConfigFile = new File(LOG_CONFIG_FILE);
    try {
      FileOutputStream fileOut = new FileOutputStream(logConfigFile);
      ObjectOutputStream out = new ObjectOutputStream(fileOut);
      out.writeObject(logBackupMap);
      out.close();
      fileOut.close();
      return true;
    } catch (NotSerializableException e) {
      ZELog.backup.err(Utils.exceptionToString(e));
      return false;
    } catch (IOException e) {
      ZELog.backup.err(Utils.exceptionToString(e));
      return false;
    }
  }
}
