/*
 * Store access at the level of whole backup objects: accounts, items, content accessors and
 * statistics objects, rather than the raw Metadata and containers that BackupStore takes. Each
 * method returns the store's Future, so completion and failure are reported the same way as at the
 * store level. remove takes one string id that an implementation has to map to an account or an
 * item.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public interface BackupStoreAccessor extends BackupStoreReadOnlyAccessor
{
  Future<WriteInfo, VfsError> writeBackupAccount(BackupAccount account);

  Future<WriteInfo, VfsError> overwriteBackupAccount(BackupAccount account);

  /**
   * A separate entry point from writeBackupAccount; in BackupStoreAccessorImpl it writes the
   * metadata with its sequence set to zero and raises no listener event.
   */
  Future<WriteInfo, VfsError> writeBackupAccountIgnoreSequence(BackupAccount account);

  Future<WriteInfo, VfsError> writeBackupItem(BackupItem item);

  Future<WriteInfo, VfsError> overwriteBackupItem(BackupItem item);

  /**
   * Alone among these methods it declares a checked Exception, so callers must catch or rethrow
   * it.
   */
  Future<WriteInfo, VfsError> writeDigest(ContentAccessor contentAccessor) throws Exception;

  Future<WriteInfo, VfsError> purgeBackupAccount(ZimbraId account);

  Future<WriteInfo, VfsError> purgeBackupItem(ZimbraItemId item);

  Future<WriteInfo, VfsError> purgeDigest(String digest);

  Future<WriteInfo, VfsError> purgeServerConfiguration(String  configurationName);

  Future<WriteInfo, VfsError> writeScanStatistics(ScanStatistics statistics);

  Future<WriteInfo, VfsError> writePurgeStatistics(PurgeStatistics statistics);

  Future<WriteInfo, VfsError> writeAccountScanStatistics(ZimbraId accountId, ScanAccountStatistics statistics);

  /**
   * The timestamp becomes part of the container id that the implementation builds, so each scan
   * time gets its own server config entry.
   */
  Future<WriteInfo, VfsError> writeServerConfig(long scanTimestamp, ServerConfig serverConfig);

  boolean canWriteServerConfig();

  boolean canWriteStatistics();

  Future<WriteInfo, VfsError> delete(ZimbraItemId backupId);

  Future<WriteInfo, VfsError> delete(ZimbraId accountId);

  Future<WriteInfo, VfsError> initialize();

  Future<Null, VfsError> remove(String backupId);
}
