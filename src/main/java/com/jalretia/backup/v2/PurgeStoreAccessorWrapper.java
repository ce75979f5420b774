/*
 * Wraps a BackupStoreAccessor so that purges made through it are counted. Each of the four purge
 * calls is forwarded, and the shared PurgeStatistics is incremented only when the returned Future
 * reports success, so failures pass back unchanged and uncounted. Name, active-account count and
 * statistics writing are forwarded as they are, while listener registration is refused.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.VfsError;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class PurgeStoreAccessorWrapper extends BackupStoreAccessorWrapper
{
  public PurgeStoreAccessorWrapper(BackupStoreAccessor backupStoreAccessor, PurgeStatistics purgeStatistics)
  {
    super(backupStoreAccessor);
    // A separate reference to the delegate is kept so the overrides below call it directly.
    this.mBackupStoreAccessor = backupStoreAccessor;
    this.mPurgeStatistics = purgeStatistics;
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupAccount(ZimbraId account)
  {
    Future<WriteInfo, VfsError> future = this.mBackupStoreAccessor.purgeBackupAccount(account);
    // The success check happens once, right after the call, and exactly one counter is bumped per
    // successful purge of an account.
    if(future.isSuccess()) this.mPurgeStatistics.incrementPurgedAccounts();
    return future;
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupItem(ZimbraItemId item)
  {
    Future<WriteInfo, VfsError> future = this.mBackupStoreAccessor.purgeBackupItem(item);
    if(future.isSuccess()) this.mPurgeStatistics.incrementPurgedItems();
    return future;
  }

  @Override
  public Future<WriteInfo, VfsError> purgeDigest(String digest)
  {
    Future<WriteInfo, VfsError> future = this.mBackupStoreAccessor.purgeDigest(digest);
    // Digest purges are counted apart from item and account purges, matching the separate
    // numPurgedDigests key.
    if(future.isSuccess()) this.mPurgeStatistics.incrementPurgedDigests();
    return future;
  }

  @Override
  public Future<WriteInfo, VfsError> purgeServerConfiguration(String name)
  {
    Future<WriteInfo, VfsError> future = this.mBackupStoreAccessor.purgeServerConfiguration(name);
    if(future.isSuccess()) this.mPurgeStatistics.incrementPurgedServerConfigurations();
    return future;
  }

  @Override
  public String getName()
  {
    return this.mBackupStoreAccessor.getName();
  }

  @Override
  public int countLocalActiveAccounts()
      throws OperationBlockingError
  {
    return this.mBackupStoreAccessor.countLocalActiveAccounts();
  }

  @Override
  public void registerListener(StoreListener storeListener)
  {
    // Any attempt to register or unregister a listener through this wrapper fails with this
    // exception.
    throw new UnsupportedOperationException();
  }

  @Override
  public void unregisterListener(StoreListener storeListener)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Future<WriteInfo, VfsError> writePurgeStatistics(PurgeStatistics stats)
  {
    // Passed straight through, so writing statistics does not itself change any counter.
    return this.mBackupStoreAccessor.writePurgeStatistics(stats);
  }

  private final BackupStoreAccessor mBackupStoreAccessor;
  private final PurgeStatistics mPurgeStatistics;
}
