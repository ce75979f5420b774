/*
 * Typed read access to the backup module's configuration. Each getter looks a property up by key
 * through the inherited get and converts it to a string, boolean, int or long. The key constants
 * are shared with BackupPropertyPopulator, which registers every key with its default value and
 * listener. getSpaceThresholdInMb is the implementation of SpaceThresholdProvider.
 */
package com.jalretia.backup.properties;

import com.google.inject.Singleton;
import com.jalretia.backup.v2.SpaceThresholdProvider;
import com.jalretia.lib.ModuleProperties;

@Singleton
public class BackupProperties extends ModuleProperties implements SpaceThresholdProvider
{
  /**
   * Also serves as the default value for ZxBackup_DataRetentionDays in BackupPropertyPopulator.
   */
  public static final long NUM_TRIAL_VALID_BACKUP_DAYS = 30;

  public static final String DEFAULT_COSID = "e00428a1-0c00-11d9-836a-000d93afea2a";
  public static final String DEFAULT_EXTERNAL_COSID = "f27456a8-0c00-11d9-280a-286d93afea2g";

  public static final String KEY_DESTINATION_PATH = "ZxBackup_DestPath";
  public static final String KEY_SYNC_START_TIME = "ZxBackup_SmartScanStartTime";
  public static final String KEY_PURGE_START_DAY = "ZxBackup_PurgeWeekDay";
  public static final String KEY_DO_SYNC_ON_STARTUP = "ZxBackup_DoSmartScanOnStartup";
  public static final String KEY_SMART_SCAN_SCHEDULING = "ZxBackup_SmartScanSchedulingEnabled";
  public static final String KEY_REALTIME_SCANNER = "ZxBackup_RealTimeScanner";
  public static final String KEY_DATA_RETENTION_DAYS = "ZxBackup_DataRetentionDays";
  public static final String KEY_SPACE_THRESHOLD = "ZxBackup_SpaceThreshold";
  public static final String KEY_MODULE_ENABLED_AT_STARTUP = "ZxBackup_ModuleEnabledAtStartup";
  public static final String KEY_BACKUP_CUSTOMIZATIONS = "ZxBackup_BackupCustomizations";
  public static final String KEY_PURGE_CUSTOMIZATIONS = "ZxBackup_PurgeCustomizations";
  public static final String KEY_MAX_METADATA_SIZE = "ZxBackup_MaxMetadataSize";

  public String getBackupPath()
  {
    // Defaults to the home path plus "backup/jalretia/". ChangeBackupPathListener only accepts
    // values starting with "/".
    return get(KEY_DESTINATION_PATH).get();
  }

  public boolean isCustomizationBackupEnabled()
  {
    return get(KEY_BACKUP_CUSTOMIZATIONS).getBoolean();
  }

  public boolean isCustomizationPurgeEnabled()
  {
    return get(KEY_PURGE_CUSTOMIZATIONS).getBoolean();
  }

  public boolean doSyncOnStartup()
  {
    return get(KEY_DO_SYNC_ON_STARTUP).getBoolean();
  }

  public int getDataRetentionDays()
  {
    return get(KEY_DATA_RETENTION_DAYS).getInteger();
  }

  public boolean isSmartScanSchedulingEnabled()
  {
    return get(KEY_SMART_SCAN_SCHEDULING).getBoolean();
  }

  public int getSyncStartHour()
  {
    return get(KEY_SYNC_START_TIME).getInteger();
  }

  public int getPurgeScheduledDay()
  {
    return get(KEY_PURGE_START_DAY).getInteger();
  }

  public boolean isRealTimeScannerEnabled()
  {
    return get(KEY_REALTIME_SCANNER).getBoolean();
  }

  public boolean isModuleEnabledOnStartup()
  {
    return get(KEY_MODULE_ENABLED_AT_STARTUP).getBoolean();
  }

  @Override
  public long getSpaceThresholdInMb()
  {
    return get(KEY_SPACE_THRESHOLD).getLong();
  }

  public long getMaxMetadataSize()
  {
    // The stored value is in megabytes and the result is in bytes. For example, the default 20
    // becomes 20 * 1024 * 1024 = 20971520. getLong makes the multiplication long arithmetic, so it
    // does not overflow int.
    return get(KEY_MAX_METADATA_SIZE).getLong() * 1024 * 1024;
  }
}
