/*
 * Write side of a backup store, on top of the read operations it inherits: it stores and
 * overwrites account and item metadata, content digests and statistics containers, and purges,
 * deletes or removes them again. Accounts are keyed by ZimbraId, items by ZimbraItemId and digests
 * and server configurations by string. Each operation returns a Future that the caller must await
 * for its WriteInfo, Null or VfsError.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public interface BackupStore extends BackupStoreReadOnly
{

  Future<WriteInfo, VfsError> writeAccount(Metadata metadata, ZimbraId id);

  Future<WriteInfo, VfsError> overwriteAccount(Metadata metadata, ZimbraId id);

  Future<WriteInfo, VfsError> writeItem(Metadata metadata, ZimbraItemId id);

  Future<WriteInfo, VfsError> overwriteItem(Metadata metadata, ZimbraItemId id);

  Future<WriteInfo, VfsError> writeContainer(BackupContainerId id, Container statistics);

  Future<WriteInfo, VfsError> writeDigest(ContentAccessor contentAccessor);

  Future<WriteInfo, VfsError> delete(ZimbraItemId itemId);

  Future<WriteInfo, VfsError> delete(ZimbraId accountId);

  Future<WriteInfo, VfsError> purgeAccount(ZimbraId accountId);

  Future<WriteInfo, VfsError> purgeItem(ZimbraItemId itemId);

  Future<WriteInfo, VfsError> purgeDigest(String digest);

  Future<WriteInfo, VfsError> purgeContainer(BackupContainerId id, Container statistics);

  Future<WriteInfo, VfsError> purgeServerConfiguration(String configurationName);

  boolean canWriteStatistics();

  boolean canWriteServerConfig();

  /**
   * Returns a Future like every write, so callers await it before relying on the store being
   * ready.
   */
  Future<WriteInfo, VfsError> initialize();

  /**
   * The remove calls complete with Null rather than WriteInfo, so their callers get no write
   * details back.
   */
  Future<Null, VfsError> remove(ZimbraItemId backupId);

  Future<Null, VfsError> remove(ZimbraId accountId);
}
