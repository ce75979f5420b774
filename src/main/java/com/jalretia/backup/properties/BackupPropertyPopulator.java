/*
 * Registers every backup module property with its default value, type, description and
 * allowed-value text. populate builds a PropertyInfo per key, wraps it in a Property bound to the
 * shared ConfigAccessor, and appends it to the caller's list. Keys with validation or side effects
 * also get their listener. Related-property links are added only at the end, because some point at
 * infos created further down.
 */
package com.jalretia.backup.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertyInfo;
import com.jalretia.lib.PropertyPopulator;
import com.jalretia.lib.PropertyType;
import com.jalretia.lib.ZEConfig;

import java.util.List;

@Singleton
public class BackupPropertyPopulator implements PropertyPopulator
{
  private final ConfigAccessor                  mConfigAccessor;
  private final BackupCronServicesTimeListener  mSetCheckTime;
  private final RedologBackupListener           mSetRedologHandler;
  private final BackupCronServicesDayListener   mSetCheckWeekDay;
  private final ChangeBackupPathListener        mChangeBackupPathListener;
  private final SetDataRetentionDaysListener    mSetDataRetentionDaysProperty;
  private final BackupMaxMetadataSizeListener mMaxMetadataSizeListener;
  /**
   * In megabytes. It equals the minimum that BackupMaxMetadataSizeListener accepts, so the default
   * passes validation.
   */
  public static final int DEFAULT_MAX_METADATA_SIZE = 20;

  @Inject
  public BackupPropertyPopulator(
    ConfigAccessor configAccessor,
    BackupCronServicesTimeListener setCheckTime,
    RedologBackupListener setRedologHandler,
    BackupCronServicesDayListener setCheckWeekDay,
    ChangeBackupPathListener changeBackupPathListener,
    SetDataRetentionDaysListener setDataRetentionDaysProperty,
    BackupMaxMetadataSizeListener maxMetadataSizeListener
  )
  {
    mConfigAccessor = configAccessor;
    mSetCheckTime = setCheckTime;
    mSetRedologHandler = setRedologHandler;
    mSetCheckWeekDay = setCheckWeekDay;
    mChangeBackupPathListener = changeBackupPathListener;
    mSetDataRetentionDaysProperty = setDataRetentionDaysProperty;
    mMaxMetadataSizeListener = maxMetadataSizeListener;
  }

  @Override
  public void populate(List<Property> properties)
  {
    PropertyInfo destination_path = new PropertyInfo(
      BackupProperties.KEY_DESTINATION_PATH,
      ZEConfig.getHomePath() + "backup/jalretia/",
      PropertyType.STRING,
      "The path in which all Backup data will be stored.\n" +
      "Contains all backup information including items, " +
      "metadata, server config and customizations as " +
      "well as import mapfiles and a server lockfile.\n" +
      "The path must exist and it must be both readable " +
      "and writable by the 'zimbra' user."
    );

    // ChangeBackupPathListener requires a leading "/" and warns after a set if the new path has no
    // backupstat file.
    properties.add(new Property(mConfigAccessor, destination_path, mChangeBackupPathListener));

    PropertyInfo sync_start_time = new PropertyInfo(
      BackupProperties.KEY_SYNC_START_TIME,
      String.valueOf(4),
      PropertyType.NUMBER,
      "Hour of the day on which the daily SmartScan and the " +
      "weekly FullScan are started, in 24h format.",
      "0-24"
    );

    // BackupCronServicesTimeListener limits values to 0 through 23 and refreshes the purge and
    // SmartScan cron services after a set.
    properties.add(new Property(mConfigAccessor, sync_start_time, mSetCheckTime));

    PropertyInfo do_sync_on_startup = new PropertyInfo(
      BackupProperties.KEY_DO_SYNC_ON_STARTUP,
      String.valueOf(false),
      PropertyType.BOOL,
      "Defines whether a FullScan is automatically started each " +
      "time the 'mailboxd' service is started.",
      "\"true\" and \"false\""
    );

    // Registered without a listener, so no onPreSet range check is applied, as with the other
    // properties added without one.
    properties.add(new Property(mConfigAccessor, do_sync_on_startup));

    PropertyInfo realtime_scanner = new PropertyInfo(
      BackupProperties.KEY_REALTIME_SCANNER,
      String.valueOf(true),
      PropertyType.BOOL,
      "Defines if the RealTime Scanner, Backup's main backup " +
      "engine, is enabled or disabled. Disabling the RealTime " +
      "scanner will turn off ZxBackup's real time backup features.",
      "\"true\" and \"false\""
    );

    properties.add(new Property(mConfigAccessor, realtime_scanner, mSetRedologHandler));

    PropertyInfo data_retention_days = new PropertyInfo(
      BackupProperties.KEY_DATA_RETENTION_DAYS,
      String.valueOf(BackupProperties.NUM_TRIAL_VALID_BACKUP_DAYS),
      PropertyType.NUMBER,
      "Number of days for which items and accounts are stored in the " +
      "backup after being deleted. Once the Retention Time is expired, " +
      "the item/account will be purged from the backup by the next " +
      "FullScan operation.\n",
      "any positive integer (0 means infinite retention)"
    );

    // The default is NUM_TRIAL_VALID_BACKUP_DAYS, that is 30.
    properties.add(new Property(mConfigAccessor, data_retention_days, mSetDataRetentionDaysProperty));

    PropertyInfo fullscan_scheduling = new PropertyInfo(
      BackupProperties.KEY_SMART_SCAN_SCHEDULING,
      String.valueOf(true),
      PropertyType.BOOL,
      "Defines whether *Scan scheduling is enabled or disabled. When " +
      "scheduling is enabled, a SmartScan is executed daily, while once " +
      "a week a FullScan is executed. Scheduled operations are started " +
      "at the time defined by the \"" + BackupProperties.KEY_SYNC_START_TIME +
      "\" property.",
      "\"true\" and \"false\""
    );

    properties.add(new Property(mConfigAccessor, fullscan_scheduling));

    // Default of 1024 megabytes, read back by getSpaceThresholdInMb.
    PropertyInfo space_threshold = new PropertyInfo(
      BackupProperties.KEY_SPACE_THRESHOLD,
      String.valueOf(1024),
      PropertyType.NUMBER,
      "Minimum free space for the storage containing Backup Path. " +
      "When the free space on the appropriate device is lower than " +
      "this threshold, Backup will stop writing on the device. " +
      "A notification will be sent and backup operations will be " +
      "queued until there is enough free space on the device.",
      "any positive integer (the value is expressed in megabytes)"
    );

    properties.add(new Property(mConfigAccessor, space_threshold));

    PropertyInfo purge_scan_start_day = new PropertyInfo(
      BackupProperties.KEY_PURGE_START_DAY,
      String.valueOf(6),
      PropertyType.NUMBER,
      "Day of the week in which a FullScan is executed instead of " +
      "the scheduled SmartScan.",
      "1-7 (for monday-sunday)"
    );

    // The default 6 maps to Saturday under the stated 1 = Monday numbering.
    // BackupCronServicesDayListener enforces the range 1 through 7.
    properties.add(new Property(mConfigAccessor, purge_scan_start_day, mSetCheckWeekDay));

    PropertyInfo module_enabled = new PropertyInfo(
      BackupProperties.KEY_MODULE_ENABLED_AT_STARTUP,
      String.valueOf(true),
      PropertyType.BOOL,
      "Defines whether the Backup module is enabled or disabled. When " +
      "disabled, all backup features will be inactive.",
      "\"true\" and \"false\""
    );

    properties.add(new Property(mConfigAccessor, module_enabled));

    PropertyInfo backup_customization = new PropertyInfo(
      BackupProperties.KEY_BACKUP_CUSTOMIZATIONS,
      String.valueOf(true),
      PropertyType.BOOL,
      "Define whether backup of customizations files is enabled.",
      "\"true\" and \"false\""
    );

    properties.add(new Property(mConfigAccessor, backup_customization));

    PropertyInfo purge_customization = new PropertyInfo(
      BackupProperties.KEY_PURGE_CUSTOMIZATIONS,
      String.valueOf(true),
      PropertyType.BOOL,
      "Define whether customizations backup older than retention " +
      "will be deleted.",
      "\"true\" and \"false\""
    );

    properties.add(new Property(mConfigAccessor, purge_customization));

    PropertyInfo max_metadata_size = new PropertyInfo(
      BackupProperties.KEY_MAX_METADATA_SIZE,
      String.valueOf(DEFAULT_MAX_METADATA_SIZE),
      PropertyType.NUMBER,
      "Define maximum size for a single backup metadata file.",
      "any positive integer greater than " + DEFAULT_MAX_METADATA_SIZE + " (MB)"
    );

    // BackupMaxMetadataSizeListener rejects values below 20. BackupProperties.getMaxMetadataSize
    // converts the stored megabytes to bytes.
    properties.add(new Property(mConfigAccessor, max_metadata_size, mMaxMetadataSizeListener));

    // Each call adds links from one info only, so relations are not symmetric. For example,
    // destination_path lists data_retention_days, but data_retention_days does not list
    // destination_path.
    destination_path.addRelatedProperties(data_retention_days, space_threshold);

    sync_start_time.addRelatedProperties(fullscan_scheduling, purge_scan_start_day);

    realtime_scanner.addRelatedProperties(destination_path, space_threshold);

    // Links among the scheduling and retention properties. sync_start_time, fullscan_scheduling,
    // purge_scan_start_day and data_retention_days each name several of the others.
    data_retention_days.addRelatedProperties(fullscan_scheduling, sync_start_time, purge_scan_start_day);

    fullscan_scheduling.addRelatedProperties(sync_start_time, purge_scan_start_day, data_retention_days);

    purge_scan_start_day.addRelatedProperties(sync_start_time, data_retention_days, fullscan_scheduling);
  }
}
