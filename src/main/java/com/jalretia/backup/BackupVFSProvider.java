/*
 * Hands out cached virtual file systems, one for the configured backup path and one for a fixed
 * configuration directory.
 */
package com.jalretia.backup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;

@Singleton
public class BackupVFSProvider {
    private final BackupProperties mBackupProperties;

    private ZxVFS mBackupVFS;
    private ZxVFS mConfVFS;

    @Inject
    public BackupVFSProvider(BackupProperties backupProperties) {
        mBackupProperties = backupProperties;
    }

    public ZxVFS getBackupVFS() {
        // The cached backup VFS is rebuilt whenever its root no longer matches the configured
        // backup path string, so a changed path takes effect on the next call.
        if (mBackupVFS == null || !mBackupVFS.getRoot().getPath().toString().equals(mBackupProperties.getBackupPath())) {
            mBackupVFS = buildVFS(mBackupProperties.getBackupPath());
        }
        return mBackupVFS;
    }

    public ZxVFS getConfVFS() {
        // The configuration VFS is built once, on first use, and then reused.
        if (mConfVFS == null) {
            mConfVFS = buildVFS("/opt/zimbra/conf/");
        }
        return mConfVFS;
    }

    private ZxVFS buildVFS(String path) {
        return new BlockingFS(new AbsolutePath(path));
    }
}
