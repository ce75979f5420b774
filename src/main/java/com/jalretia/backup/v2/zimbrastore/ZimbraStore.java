/*
 * Exposes the Zimbra store through the BackupStore interface for reading only. Reads come from
 * ZimbraStoreReadOnly, which receives all five collaborators from the injected constructor. Each
 * write, overwrite, delete, purge, remove and initialize call throws a RuntimeException at once
 * instead of returning a failed Future. Callers therefore see the error as an exception, not
 * through the Future's VfsError type. The two capability checks simply return false.
 */
package com.jalretia.backup.v2.zimbrastore;

import com.google.inject.Inject;
import com.jalretia.backup.v2.BackupContainerId;
import com.jalretia.backup.v2.BackupStore;
import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Container;
import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.powerstore.StoreAccessorProvider;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

/**
 * Backup store view of the Zimbra store: every write or remove operation is rejected.
 */
public class ZimbraStore  extends ZimbraStoreReadOnly implements BackupStore
{

  @Inject
  public ZimbraStore(MailboxManager mailboxManager,
                     Provisioning provisioning,
                     ZimbraMetadataExtractorFactory zimbraMetadataExtractorFactory,
                     StoreAccessorProvider storeAccessorProvider,
                     StoreManager storeManager)
  {
    super(mailboxManager, provisioning, zimbraMetadataExtractorFactory, storeAccessorProvider, storeManager);
  }

  @Override
  public Future<WriteInfo, VfsError> writeAccount( Metadata metadata, ZimbraId accountId )
  {
    // Throws synchronously; no Future is created, so error handlers attached to a returned Future
    // never run.
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteAccount( Metadata metadata, ZimbraId accountId )
  {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> writeItem( Metadata metadata, ZimbraItemId itemId )
  {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteItem( Metadata metadata, ZimbraItemId itemId )
  {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  /**
   * Containers and digests are refused the same way as accounts and items.
   */
  @Override
  public Future<WriteInfo, VfsError> writeContainer(final BackupContainerId containerId, Container container) {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> writeDigest(
      final ContentAccessor contentAccessor) {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> delete( ZimbraItemId id )
  {
    // Both delete overloads, by item id and by account id, throw; overload resolution picks one by
    // argument type, but the outcome is the same.
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  /**
   * Purges of accounts, items, digests, containers and server configuration all throw the same
   * message.
   */
  @Override
  public Future<WriteInfo, VfsError> purgeAccount( ZimbraId accountId )
  {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> delete( ZimbraId id )
  {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> purgeItem( ZimbraItemId itemId )
  {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> purgeDigest(String digest)
  {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> purgeContainer(BackupContainerId containerId, Container container) {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<WriteInfo, VfsError> purgeServerConfiguration(String name) {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  /**
   * Reports no support for statistics writes instead of throwing, so it can be called without an
   * exception.
   */
  @Override
  public boolean canWriteStatistics() {
    return false;
  }

  /**
   * Likewise answers false for server configuration writes.
   */
  @Override
  public boolean canWriteServerConfig() {
    return false;
  }

  @Override
  public Future<WriteInfo, VfsError> initialize()
  {
    // Even initialization counts as a write and is refused.
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<Null, VfsError> remove(ZimbraItemId zimbraItemId) {
    // Both remove overloads declare Future<Null, VfsError> but never return here.
    throw new RuntimeException("Missing write permission to Zimbra store");
  }

  @Override
  public Future<Null, VfsError> remove(ZimbraId zimbraId) {
    throw new RuntimeException("Missing write permission to Zimbra store");
  }
}
