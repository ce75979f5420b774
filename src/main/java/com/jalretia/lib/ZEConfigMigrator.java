/*
 * Renames legacy configuration keys in a copy of a string map to their current names. migrate runs
 * one step per legacy key in a fixed order. Each step copies the old value to the new key only
 * when the new key is absent, then deletes the old key, so a new key that is already set always
 * wins over a legacy one. Every step catches its own exceptions and logs a warning, so one failing
 * step does not stop the later ones. The result is the migrator's own working map, and repeated
 * calls return that same instance.
 */
package com.jalretia.lib;

import com.jalretia.lib.log.ZELog;
import com.jalretia.op.ModuleName;

import java.util.HashMap;
import java.util.Map;

public class ZEConfigMigrator {
    public final static String OLDER_ZXCHAT_ENABLED_KEY = "ZxChat_Enabled";
    public final static String OLD_ZXCHAT_ENABLED_KEY = "ZxChat_ModuleEnabled";
    public final static String OLD_ZXADMIN_ENABLED_KEY = "ZxAdmin_ModuleEnabled";
    public final static String OLD_ZXPOWERSTORE_ENABLED_KEY = "ZxPowerstore_ModuleEnabled";
    public final static String OLD_ZXMOBILE_ENABLED_KEY = "ZxMobile_Module";
    public final static String OLD_ZXBACKUP_ENABLED_KEY = "ZxBackup_ModuleEnabled";
    public final static String OLD_CORE_ALLOW_DEBUGGING_SENSITIVE_DATA = "ZxCore_AllowRemoteDebuggingOfSensitiveData";
    public final static String OLD_KEY_SYNC_START_TIME = "ZxBackup_FullScanStartTime";
    public final static String OLD_KEY_PURGE_SCAN_START_DAY = "ZxBackup_FullScanPurgeWeekDay";
    public final static String OLD_KEY_DO_SYNC_ON_STARTUP = "ZxBackup_DoFullScanOnStartup";
    public final static String OLD_KEY_SCAN_SCHEDULING = "ZxBackup_FullScanSchedulingEnabled";
    public final static String OLD_ZXMOBILE_KEY_PROVISIONING_ENABLED = "ZxMobile_ProvisioningEnabled";

    /**
     * Working copy that every step edits in place and that migrate returns.
     */
    final private  HashMap<String, String> mMap;

    public ZEConfigMigrator(Map<String, String> map) {
        // HashMap's copy constructor gives an independent map, so removing old keys never touches
        // the caller's map; a null argument fails here.
        mMap = new HashMap<String, String>(map);
    }

    public HashMap<String, String> migrate() {
        // Both ZxChat steps write ZxChat_ModuleEnabledAtStartup, and whichever runs first fills
        // it. With ZxChat_Enabled=false and ZxChat_ModuleEnabled=true both present, the result is
        // ZxChat_ModuleEnabledAtStartup=false with both old keys removed.
        migrateOlderZxChatEnabledKey();
        migrateZxChatEnabledKey();
        migrateZxAdminEnabledKey();
        migrateZxMobileEnabledKey();
        migrateZxPowerstoreEnabledKey();
        migrateZxBackupEnabledKey();
        migrateCoreSendFullErrorReport();
        migrateZxBackupFullScanKeys();
        migrateZxMobileProvisioning();

        // Legacy keys whose step completed are gone, so a second call to migrate finds nothing
        // left to move.
        return mMap;
    }

    /**
     * Maps four backup full-scan keys to their purge or smart-scan counterparts, one block each.
     * The blocks share one try, so an exception in one skips the blocks after it.
     */
    private void migrateZxBackupFullScanKeys() {
        try {
            if (mMap.containsKey(OLD_KEY_PURGE_SCAN_START_DAY)) {
                // containsKey is used rather than a null check on get, so a key stored with a null
                // value is still moved and the new key then holds null.
                String value = mMap.get(OLD_KEY_PURGE_SCAN_START_DAY);

                // An existing new key is kept unchanged, and the old value is discarded.
                if (!mMap.containsKey("ZxBackup_PurgeWeekDay")) {
                    mMap.put("ZxBackup_PurgeWeekDay", value);
                }

                // Removal happens whether or not the value was copied, so the old key never
                // survives a completed block.
                mMap.remove(OLD_KEY_PURGE_SCAN_START_DAY);
            }

            if (mMap.containsKey(OLD_KEY_DO_SYNC_ON_STARTUP)) {
                String value = mMap.get(OLD_KEY_DO_SYNC_ON_STARTUP);

                if (!mMap.containsKey("ZxBackup_DoSmartScanOnStartup")) {
                    mMap.put("ZxBackup_DoSmartScanOnStartup", value);
                }

                mMap.remove(OLD_KEY_DO_SYNC_ON_STARTUP);
            }

            if (mMap.containsKey(OLD_KEY_SCAN_SCHEDULING)) {
                String value = mMap.get(OLD_KEY_SCAN_SCHEDULING);

                if (!mMap.containsKey("ZxBackup_SmartScanSchedulingEnabled")) {
                    mMap.put("ZxBackup_SmartScanSchedulingEnabled", value);
                }

                mMap.remove(OLD_KEY_SCAN_SCHEDULING);
            }

            // For a map holding only ZxBackup_FullScanStartTime=v, the result is
            // ZxBackup_SmartScanStartTime=v and nothing else.
            if (mMap.containsKey(OLD_KEY_SYNC_START_TIME)) {
                String value = mMap.get(OLD_KEY_SYNC_START_TIME);

                if (!mMap.containsKey("ZxBackup_SmartScanStartTime")) {
                    mMap.put("ZxBackup_SmartScanStartTime", value);
                }

                mMap.remove(OLD_KEY_SYNC_START_TIME);
            }
        } catch (Exception e) {
            ZELog.core.warn("Unable to migrate Backup FullScan configuration...");
        }
    }

    /**
     * Same move-then-remove pattern, mapping the remote-debugging-of-sensitive-data flag to
     * ZxCore_SendFullErrorReports.
     */
    private void migrateCoreSendFullErrorReport() {
        try {
            if (mMap.containsKey(OLD_CORE_ALLOW_DEBUGGING_SENSITIVE_DATA)) {
                String value = mMap.get(OLD_CORE_ALLOW_DEBUGGING_SENSITIVE_DATA);

                if (!mMap.containsKey("ZxCore_SendFullErrorReports")) {
                    mMap.put("ZxCore_SendFullErrorReports", value);
                }

                mMap.remove(OLD_CORE_ALLOW_DEBUGGING_SENSITIVE_DATA);
            }
        } catch (Exception e) {
            ZELog.core.warn("Unable to migrate Core full error report configuration...");
        }
    }

    /**
     * Handles the oldest ZxChat key name, and must run before migrateZxChatEnabledKey for the
     * older value to take precedence.
     */
    private void migrateOlderZxChatEnabledKey() {
        try {
            if (mMap.containsKey(OLDER_ZXCHAT_ENABLED_KEY)) {
                String value = mMap.get(OLDER_ZXCHAT_ENABLED_KEY);

                if (!mMap.containsKey("ZxChat_ModuleEnabledAtStartup")){
                    mMap.put("ZxChat_ModuleEnabledAtStartup", value);
                }

                mMap.remove(OLDER_ZXCHAT_ENABLED_KEY);
            }
        } catch (Exception e) {
            ZELog.core.warn("Unable to migrate older ZxChat module enabled configuration...");
        }
    }

    /**
     * Skips the copy if the older key's step already set ZxChat_ModuleEnabledAtStartup, but still
     * removes its own key.
     */
    private void migrateZxChatEnabledKey() {
        try {
            if (mMap.containsKey(OLD_ZXCHAT_ENABLED_KEY)) {
                String value = mMap.get(OLD_ZXCHAT_ENABLED_KEY);

                if (!mMap.containsKey("ZxChat_ModuleEnabledAtStartup")){
                    mMap.put("ZxChat_ModuleEnabledAtStartup", value);
                }

                mMap.remove(OLD_ZXCHAT_ENABLED_KEY);
            }
        } catch (Exception e) {
            ZELog.core.warn("Unable to migrate ZxChat module enabled configuration...");
        }
    }

    private void migrateZxAdminEnabledKey() {
        try {
            if (mMap.containsKey(OLD_ZXADMIN_ENABLED_KEY)) {
                String value = mMap.get(OLD_ZXADMIN_ENABLED_KEY);

                if (!mMap.containsKey("ZxAdmin_ModuleEnabledAtStartup")) {
                    mMap.put("ZxAdmin_ModuleEnabledAtStartup", value);
                }

                mMap.remove(OLD_ZXADMIN_ENABLED_KEY);
            }
        } catch (Exception e) {
            // The warning names the module by ModuleName.ADMIN's commercial name rather than by
            // the key prefix.
            ZELog.core.warn("Unable to migrate " + ModuleName.ADMIN.getCommercialName() + " module enabled configuration...");
        }
    }

    private void migrateZxPowerstoreEnabledKey() {
        try {
            if (mMap.containsKey(OLD_ZXPOWERSTORE_ENABLED_KEY)) {
                String value = mMap.get(OLD_ZXPOWERSTORE_ENABLED_KEY);

                if (!mMap.containsKey("ZxPowerstore_ModuleEnabledAtStartup")) {
                    mMap.put("ZxPowerstore_ModuleEnabledAtStartup", value);
                }

                mMap.remove(OLD_ZXPOWERSTORE_ENABLED_KEY);
            }
        } catch (Exception e) {
            ZELog.core.warn("Unable to migrate " + ModuleName.POWERSTORE.getCommercialName() + " module enabled configuration...");
        }
    }

    /**
     * This legacy mobile key lacks the "Enabled" suffix the other module keys use; it maps to
     * ZxMobile_ModuleEnabledAtStartup.
     */
    private void migrateZxMobileEnabledKey() {
        try {
            if (mMap.containsKey(OLD_ZXMOBILE_ENABLED_KEY)) {
                String value = mMap.get(OLD_ZXMOBILE_ENABLED_KEY);

                if (!mMap.containsKey("ZxMobile_ModuleEnabledAtStartup")) {
                    mMap.put("ZxMobile_ModuleEnabledAtStartup", value);
                }

                mMap.remove(OLD_ZXMOBILE_ENABLED_KEY);
            }
        } catch (Exception e) {
            ZELog.core.warn("Unable to migrate mobile enabled configuration.");
        }
    }

    private void migrateZxBackupEnabledKey() {
        try {
            if (mMap.containsKey(OLD_ZXBACKUP_ENABLED_KEY)) {
                String value = mMap.get(OLD_ZXBACKUP_ENABLED_KEY);

                if (!mMap.containsKey("ZxBackup_ModuleEnabledAtStartup")) {
                    mMap.put("ZxBackup_ModuleEnabledAtStartup", value);
                }

                mMap.remove(OLD_ZXBACKUP_ENABLED_KEY);
            }
        } catch (Exception e) {
            ZELog.core.warn("Unable to migrate backup enabled configuration.");
        }
    }

    /**
     * Maps the mobile provisioning flag to ZxMobile_DeviceManagementEnabled without changing its
     * value.
     */
    private void migrateZxMobileProvisioning() {
        try {
            if (mMap.containsKey(OLD_ZXMOBILE_KEY_PROVISIONING_ENABLED)) {
                String value = mMap.get(OLD_ZXMOBILE_KEY_PROVISIONING_ENABLED);

                if (!mMap.containsKey("ZxMobile_DeviceManagementEnabled")) {
                    mMap.put("ZxMobile_DeviceManagementEnabled", value);
                }

                mMap.remove(OLD_ZXMOBILE_KEY_PROVISIONING_ENABLED);
            }
        } catch(Exception e) {
            ZELog.core.warn("Unable to migrate mobile device management configuration");
        }
    }
}
