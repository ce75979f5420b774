/*
 * Makes at most one backup of the chat database during an update, through BackupDbOperations,
 * naming the file after the version the update started from. A start version of 0 counts as
 * already backed up, so a new database is never backed up.
 */
package com.jalretia.newchat.db;

import com.jalretia.lib.log.ZELog;

import java.io.File;
import java.sql.SQLException;

import org.openzal.zal.Utils;

public class DbBackupStrategy {

    protected static final String BACKUP_PATH = "/opt/zimbra/conf/jalretia/zxchat/backup_update";

    private final BackupDbOperations mBackupDbOperations;
    private final int mStartVersion;
    private boolean     mAlreadyCalledOnce;

    public DbBackupStrategy(final BackupDbOperations backupDbOperations,
                            int startVersion)
    {
        mBackupDbOperations = backupDbOperations;
        mStartVersion = startVersion;
        // Marks a version-0 start as already done.
        mAlreadyCalledOnce = mStartVersion == 0;

    }

    public void executeBackup() {
        if(!mAlreadyCalledOnce) {
            mAlreadyCalledOnce = true;
            backupCurrentDb();
        }
    }

    private void backupCurrentDb()
    {
        // For start version 1 this gives db2_version_2.1.tar.gz inside BACKUP_PATH.
        String backupPath = new StringBuilder(BACKUP_PATH).append(File.separator)
                .append("db2_version_2.").append(mStartVersion).append(".tar.gz")
                .toString();
        try {
            // A failed backup is only logged as a warning, so the update carries on without it.
            mBackupDbOperations.execBackup(backupPath);
        } catch (SQLException e)
        {
            ZELog.backup.warn("Failed to backup JalreTia Chat db version " + mStartVersion + " during the update: " + Utils.exceptionToString(e));
        }

    }

}
