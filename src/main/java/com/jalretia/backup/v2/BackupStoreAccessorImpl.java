/*
 * Adapter that turns each accessor call into a BackupStore call and reports the change to the
 * listener aggregator inherited from the read-only accessor. Events are not timed the same way
 * everywhere. Account writes and overwrites block until the store finishes and raise NEW or UPDATE
 * only on success. Item, digest, purge and delete calls raise their event before the store call
 * starts, whatever the outcome. Statistics, server configuration, initialize, remove and the
 * ignore-sequence account write raise no event. Returned futures come straight from the store, so
 * callers see its VfsError unchanged.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.Future;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class BackupStoreAccessorImpl extends BackupStoreReadOnlyAccessorImpl implements BackupStoreAccessor
{
  /**
   * The same object is passed to the superclass for reads; this typed reference is what the write
   * methods call.
   */
  private final BackupStore mStore;

  public BackupStoreAccessorImpl(BackupStore store, ActivityManager manager)
  {
    super(store, manager);
    mStore = store;
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupAccount(BackupAccount account)
  {
    // Unlike item writes this blocks: handleAccountWrite waits for the store before returning the
    // future.
    Future<WriteInfo, VfsError> writeInfo = mStore.writeAccount(account.getMetadata(), account.getId());
    return handleAccountWrite(account, writeInfo);
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupAccount(BackupAccount account)
  {
    Future<WriteInfo, VfsError> writeInfo = mStore.overwriteAccount(account.getMetadata(), account.getId());
    return handleAccountWrite(account, writeInfo);
  }

  private Future<WriteInfo, VfsError> handleAccountWrite(BackupAccount account, Future<WriteInfo, VfsError> writeInfo)
  {
    // The write is awaited first, and the event is raised only if it succeeded. A failed write
    // raises nothing.
    writeInfo.awaitUninterruptibly();
    if (writeInfo.isSuccess())
    {
      WriteInfo info = writeInfo.awaitUninterruptibly().getNow();
      // isNew() on the result picks the event, NEW when true and UPDATE otherwise, for writes and
      // overwrites alike.
      if (info.isNew())
      {
        mStoreListenerAggregator.handleAccountEvent(StoreEvent.NEW, account.getId());
      }
      else
      {
        mStoreListenerAggregator.handleAccountEvent(StoreEvent.UPDATE, account.getId());
      }
    }
    return writeInfo;
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupAccountIgnoreSequence(BackupAccount account)
  {
    // The sequence is zeroed on the object returned by clone(), not on account.getMetadata()
    // itself; the assert runs only when assertions are enabled.
    Metadata metadata = account.getMetadata().clone();
    metadata.setSequence(0);
    assert metadata.getSequence() == 0;
    // Goes straight to the store, so no listener hears about this account write.
    return mStore.writeAccount(metadata, account.getId());
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupItem(BackupItem item)
  {
    // The NEW event fires before the write is even started, so listeners hear of it even if the
    // store later fails.
    mStoreListenerAggregator.handleItemEvent(StoreEvent.NEW, item.getId());
    return mStore.writeItem(item.getMetadata(), item.getId());
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupItem(BackupItem item)
  {
    // Overwrites are also reported as NEW, not UPDATE, unlike account overwrites.
    mStoreListenerAggregator.handleItemEvent(StoreEvent.NEW, item.getId());
    return mStore.overwriteItem(item.getMetadata(), item.getId());
  }

  @Override
  public Future<WriteInfo, VfsError> writeDigest(ContentAccessor contentAccessor) throws Exception
  {
    // getDigest() is called before the store, so the event names the digest even if writeDigest
    // later fails.
    mStoreListenerAggregator.handleDigestEvent(StoreEvent.NEW, contentAccessor.getDigest());
    return mStore.writeDigest(contentAccessor);
  }


  @Override
  public Future<WriteInfo, VfsError> writeScanStatistics(ScanStatistics statistics)
  {
    // Scan and purge statistics get ids built from the type alone, so each write targets the one
    // container for that type; account statistics below add the account id.
    return mStore.writeContainer(new BackupContainerId(BackupContainerType.SCAN_STATISTICS), statistics.getStatistics());
  }

  @Override
  public Future<WriteInfo, VfsError> writePurgeStatistics(PurgeStatistics statistics)
  {
    return mStore.writeContainer(new BackupContainerId(BackupContainerType.PURGE_STATISTICS), statistics.getStatistics());
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupAccount(ZimbraId account)
  {
    mStoreListenerAggregator.handleAccountEvent(StoreEvent.PURGE, account);
    return mStore.purgeAccount(account);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupItem(ZimbraItemId item)
  {
    mStoreListenerAggregator.handleItemEvent(StoreEvent.PURGE, item);
    return mStore.purgeItem(item);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeDigest(String digest)
  {
    mStoreListenerAggregator.handleDigestEvent(StoreEvent.PURGE, digest);
    return mStore.purgeDigest(digest);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeServerConfiguration(String configurationName)
  {
    // No listener event is raised for server configuration purges, unlike the other purges here.
    return mStore.purgeServerConfiguration(configurationName);
  }

  @Override
  public Future<WriteInfo, VfsError> writeAccountScanStatistics(ZimbraId accountId, ScanAccountStatistics statistics)
  {
    return mStore.writeContainer(new BackupContainerId(accountId, BackupContainerType.ACCOUNT_SCAN_STATISTICS), statistics.getStatistics());
  }

  @Override
  public Future<WriteInfo, VfsError> writeServerConfig(long to, ServerConfig serverConfig)
  {
    Container container = serverConfig.getContainer();

    return mStore.writeContainer(new BackupContainerId(to, BackupContainerType.SERVER_CONFIG), container);
  }

  @Override
  public boolean canWriteServerConfig()
  {
    return mStore.canWriteServerConfig();
  }

  @Override
  public boolean canWriteStatistics()
  {
    return mStore.canWriteStatistics();
  }

  @Override
  public Future<WriteInfo, VfsError> delete(ZimbraItemId itemId)
  {
    // DELETE is raised before the store delete runs, with the same timing as the purge methods.
    mStoreListenerAggregator.handleItemEvent(StoreEvent.DELETE, itemId);
    return mStore.delete(itemId);
  }

  @Override
  public Future<WriteInfo, VfsError> delete(ZimbraId accountId)
  {
    mStoreListenerAggregator.handleAccountEvent(StoreEvent.DELETE, accountId);
    return mStore.delete(accountId);
  }

  @Override
  public Future<WriteInfo, VfsError> initialize()
  {
    return mStore.initialize();
  }

  @Override
  public Future<Null, VfsError> remove(String id)
  {
    // Any id containing a slash is parsed as an item id by ZimbraItemId.fromString; any other
    // string, such as "abc", becomes new ZimbraId("abc"). A null id throws NullPointerException on
    // contains, and neither branch raises a listener event.
    if (id.contains("/"))
    {
      return mStore.remove(ZimbraItemId.fromString(id));
    } else
    {
      return mStore.remove(new ZimbraId(id));
    }
  }
}
