/*
 * Adds the write side to the read-only legacy backup store. It writes, soft-deletes, purges or
 * removes account and item metadata, digest-keyed content, server configurations and statistics
 * containers in a directory tree rooted at the inherited backup directory. Most account, item and
 * digest calls hold the store lock for their key while working. Calls that change metadata expire
 * that key in the inherited account or item cache, so later reads reload from disk. Soft deletes
 * reuse the write methods by appending a copy of the last state flagged as deleted. Most failures
 * come back as failed futures rather than exceptions.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupContainerId;
import com.jalretia.backup.v2.BackupContainerType;
import com.jalretia.backup.v2.BackupLock;
import com.jalretia.backup.v2.BackupStore;
import com.jalretia.backup.v2.BackupStoreLockManager;
import com.jalretia.backup.v2.ContentAccessor;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataImpl;
import com.jalretia.backup.v2.MetadataState;
import com.jalretia.backup.v2.MetadataStateImpl;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.SpaceThresholdProvider;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.ZxVFS;

import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class LegacyBackupStore extends LegacyBackupStoreReadOnly implements BackupStore {

  /**
   * One receiver instance is shared by the metadata reads in both delete methods.
   */
  private final EmptyExceptionReceiver mEmptyExceptionReceiver = new EmptyExceptionReceiver();
  /**
   * Chunk size for compressed digest writes: 1024 * 64 = 65536 bytes.
   */
  private static final int CHUNK_SIZE = 1024 * 64;
  /**
   * Picks the latest state of a metadata object; writeItem uses it to read the item's current
   * deleted flag.
   */
  private final DateSelector mMostRecentDateSelector = new MostRecentDateSelector();

  /**
   * Uses the default metadata extractor factory and otherwise matches the full constructor.
   */
  public LegacyBackupStore(
      ZxVFS fileSystem,
      SpaceThresholdProvider spaceThresholdProvider,
      ConfigAccessor configAccessor,
      BackupStoreLockManager lockManager,
      LimitedMetadataReader limitedMetadataReader
  ) {
    this(
        fileSystem,
        spaceThresholdProvider,
        configAccessor,
        new LegacyBackupStoreMetadataExtractorFactoryImpl(),
        lockManager,
        limitedMetadataReader
    );
  }

  public LegacyBackupStore(
      ZxVFS fileSystem,
      SpaceThresholdProvider spaceThresholdProvider,
      ConfigAccessor configAccessor,
      LegacyBackupStoreMetadataExtractorFactory metadataExtractorFactory,
      BackupStoreLockManager lockManager,
      LimitedMetadataReader limitedMetadataReader
  ) {
    super(
        fileSystem,
        spaceThresholdProvider,
        configAccessor,
        metadataExtractorFactory,
        lockManager,
        limitedMetadataReader
    );
  }



  @Override
  public Future<WriteInfo, VfsError> writeAccount(Metadata m, ZimbraId accountId) {
    return writeAccount(m, accountId, false);
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteAccount(Metadata m, ZimbraId accountId) {
    return writeAccount(m, accountId, true);
  }

  /**
   * Shared body of writeAccount and overwriteAccount, targeting accounts/<id>/account_info. Unlike
   * writeItem this has no catch, so an unchecked exception from the writer reaches the caller once
   * the finally block has run.
   */
  private Future<WriteInfo, VfsError> writeAccount(
      Metadata m,
      ZimbraId accountId,
      boolean overwrite
  ) {
    BackupLock lock = lock(accountId);
    try {
      final Directory accounts = mBackupDir.resolveDirectory("accounts");
      Directory accountDirectory = accounts.resolveDirectory(accountId.getId());
      final File accountFile = accountDirectory.resolveFile("account_info");

      LegacyBackupStoreMetadataWriter<ZimbraId> metadataBuilder = new LegacyBackupStoreMetadataWriter<>(
          accountId,
          mAccountsMetadata,
          accountFile,
          mLimitedMetadataReader
      );
      if (overwrite) {
        return metadataBuilder.overwrite(m);
      } else {
        return metadataBuilder.write(m);
      }

    } finally {
      // Expiring after the writer call forces the next read of this account to reload the file
      // instead of reusing stale metadata; the lock is released only after that.
      mAccountsMetadata.expire(accountId);
      lock.unlock();
    }
  }

  @Override
  public Future<WriteInfo, VfsError> writeItem(Metadata m, ZimbraItemId itemId) {
    return writeItem(m, itemId, false);
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteItem(Metadata m, ZimbraItemId itemId) {
    return writeItem(m, itemId, true);
  }

  /**
   * Shared body of writeItem and overwriteItem; any exception, including from the file lookup, is
   * turned into a failed future.
   */
  private Future<WriteInfo, VfsError> writeItem(Metadata m, ZimbraItemId itemId, boolean override) {
    BackupLock lock = lock(itemId);
    try {
      File itemFile;
      // When the metadata carries a latest state, its deleted flag is passed to the file lookup so
      // the chosen file matches that state. If there is no state, or reading it throws
      // UnableToFindStateInDateError, the default lookup is used.
      if (m.hasStateOn(mMostRecentDateSelector)) {
        try {
          itemFile = getItemFileById(itemId,
              m.get(mMostRecentDateSelector).get(0).isDeleted());
        } catch (UnableToFindStateInDateError unableToFindStateInDateError) {
          itemFile = getItemFileById(itemId);
        }
      } else {
        itemFile = getItemFileById(itemId);
      }

      LegacyBackupStoreMetadataWriter<ZimbraItemId> metadataBuilder = new LegacyBackupStoreMetadataWriter<>(
          itemId,
          mItemsMetadata,
          itemFile,
          mLimitedMetadataReader
      );

      if (override) {
        return metadataBuilder.overwrite(m);
      } else {
        return metadataBuilder.write(m);
      }
    } catch (Exception e) {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
      promise.setFailure(e);
      return promise;
    } finally {
      mItemsMetadata.expire(itemId);
      lock.unlock();
    }
  }

  @Override
  public Future<WriteInfo, VfsError> writeContainer(
      BackupContainerId backupContainerId,
      Container container
  ) {
    // Dispatches on the container type: server configuration, purge statistics, and anything else
    // is treated as scan statistics, the only store that also needs the container id.
    if (backupContainerId.getBackupContainerType().equals(BackupContainerType.SERVER_CONFIG)) {
      LegacyBackupStoreServerConfiguration serverConfigStore = new LegacyBackupStoreServerConfiguration(
          mBackupDir);
      return serverConfigStore.write(container);
    } else if (backupContainerId.getBackupContainerType().equals(BackupContainerType.PURGE_STATISTICS)) {
      LegacyBackupStorePurgeStatistics purgeStatisticStore = new LegacyBackupStorePurgeStatistics(
          mBackupDir);
      return purgeStatisticStore.write(container);
    } else {
      LegacyBackupStoreScanStatistics scanStatisticStore = new LegacyBackupStoreScanStatistics(
          mBackupDir,
          backupContainerId
      );
      return scanStatisticStore.write(container);
    }
  }



  @Override
  public Future<WriteInfo, VfsError> writeDigest(ContentAccessor contentAccessor) {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

    try {
      // Content is stored once per digest at items/<first two characters>/<digest>. For example,
      // digest "ab12cd" lands at items/ab/ab12cd.
      final String digest = contentAccessor.getDigest();
      final File digestFile = mBackupDir
          .resolveDirectory("items")
          .resolveDirectory(digest.substring(0, 2))
          .resolveFile(digest);

      // Holding the digest lock across the exists check and the write keeps two callers with the
      // same content from both writing it.
      BackupLock lock = lock(digest);
      InputStream inputStream = null;
      try {
        // Content is already stored, so zero bytes are reported and the content stream is never
        // opened.
        if (digestFile.exists().syncAndGet()) {
          promise.setSuccess(new WriteInfoImpl(0L));
          return promise;
        }

        inputStream = contentAccessor.getDigestContent();
        final LegacyBackupStoreWriter writer = new LegacyBackupStoreWriter(digestFile);
        // The write is synced before the finally block unlocks and closes the input stream it
        // reads from.
        return writer.writeCompressed(
            inputStream,
            CHUNK_SIZE
        ).sync();
      } finally {
        lock.unlock();
        // closeQuietly also accepts the null left when the file already existed.
        IOUtils.closeQuietly(inputStream);
      }
    } catch (VfsError vfsError) {
      promise.setFailure(vfsError);
    } catch (Exception e){
      // Anything else, such as substring failing on a digest shorter than two characters, is
      // wrapped in a VfsError.
      promise.setFailure(new VfsError(e));
    }

    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> delete(ZimbraItemId itemId) {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();
    final File itemFile;
    try {
      itemFile = getItemFileById(itemId);
    } catch (UnableToFindAccountInPathError e) {
      promise.setFailure(e);
      return promise;
    } catch (VfsError vfsError) {
      return promise.setFailure(vfsError);
    }


    LegacyBackupStoreMetadataExtractor<ZimbraItemId> itemStateMetadataBuilder = new LegacyBackupStoreMetadataExtractor<ZimbraItemId>(
        itemId,
        mItemsMetadata,
        itemFile,
        new MostRecentDateSelector(),
        mLimitedMetadataReader
    );

    try {
      // A file already ending in .del, or no file at all, counts as already deleted: the result is
      // WriteInfoImpl(0L, false), and no lock is taken.
      if (itemFile.getName().endsWith(".del") || !itemFile.exists().syncAndGet()) {
        promise.setSuccess(new WriteInfoImpl(0L, false));
        return promise;
      }
    } catch (VfsError vfsError) {
      return promise.setFailure(vfsError);
    }

    BackupLock lock = lock(itemId);
    try {
      // The soft delete clones the last state, sets deleted=true, and wraps it as single-state
      // Metadata written through writeItem, which takes the item lock itself.
      Container lastStatus = itemStateMetadataBuilder.getMetadata(mEmptyExceptionReceiver).cloneLastState();
      lastStatus.putBoolean("deleted", true);
      MetadataState newMetadataState = new MetadataStateImpl(
          lastStatus
      );

      Metadata metadataToWrite = new MetadataImpl(
          itemId.toString(),
          Collections.singletonList(newMetadataState)
      );
      Future<WriteInfo, VfsError> writeStatePromise = writeItem(
          metadataToWrite,
          itemId
      );

      // The .del name is what the check above sees on a repeated delete of the same item.
      itemFile.rename(itemFile.getName() + ".del");


      // The state write's result becomes the delete's result. Any exception here fails the promise
      // after the cache entry is expired and the lock released.
      promise.setSuccess(writeStatePromise.get());
    } catch (Exception e) {
      promise.setFailure(e);
      return promise;
    } finally {
      mItemsMetadata.expire(itemId);
      lock.unlock();
    }


    return promise;
  }



  /**
   * Hard-deletes the whole accounts/<id> tree. A missing directory is only logged, and both cases
   * report success with 0.
   */
  @Override
  public Future<WriteInfo, VfsError> purgeAccount(ZimbraId zimbraId) {
    final Directory accounts = mBackupDir.resolveDirectory("accounts");
    Directory accountDirectory = accounts.resolveDirectory(zimbraId.getId());
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    BackupLock lock = lock(zimbraId);
    try {
      if (accountDirectory.exists().syncAndGet()) {
        accountDirectory.removeRecursive();
      } else {
        ZELog.backup.warn("Account directory " + accountDirectory.getName() + " doesn't exist.");
      }
      promise.setSuccess(new WriteInfoImpl(0L));
      return promise;
    } catch (VfsError vfsError) {
      promise.setFailure(vfsError);
      return promise;
    } finally {
      lock.unlock();
    }
  }


  /**
   * Removes the file found by the default item lookup. Lookup errors become failed futures, and
   * the cache entry is expired either way.
   */
  @Override
  public Future<WriteInfo, VfsError> purgeItem(ZimbraItemId itemId) {

    BackupLock lock = lock(itemId);
    try {
      File itemFile = getItemFileById(itemId);
      LegacyBackupStoreWriter backupStoreWriter = new LegacyBackupStoreWriter(itemFile);

      return backupStoreWriter.remove();

    } catch (VfsError vfsError) {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
      promise.setFailure(vfsError);
      return promise;
    } catch (UnableToFindAccountInPathError e) {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
      promise.setFailure(e);
      return promise;
    } finally {
      mItemsMetadata.expire(itemId);
      lock.unlock();
    }
  }

  /**
   * A VfsError here is reported the same way as a missing file: success with 0.
   */
  @Override
  public Future<WriteInfo, VfsError> purgeDigest(String digest) {
    File digestFile = mBackupDir
        .resolveDirectory("items")
        .resolveDirectory(digest.substring(0, 2))
        .resolveFile(digest);

    BackupLock lock = lock(digest);
    try {
      if (digestFile.exists().syncAndGet()) {
        LegacyBackupStoreWriter backupStoreWriter = new LegacyBackupStoreWriter(digestFile);

        return backupStoreWriter.remove();
      } else {
        ZELog.backup.warn("Digest " + digestFile.getName() + " not found.");
        Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
        promise.setSuccess(new WriteInfoImpl(0L));
        return promise;
      }
    } catch (VfsError e) {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
      promise.setSuccess(new WriteInfoImpl(0L));
      return promise;
    } finally {
      lock.unlock();
    }

  }

  /**
   * Soft-deletes an account by cloning its last state with deleted=true and writing it through
   * writeAccount, which locks the account again. Unlike item deletion, account_info is not
   * renamed. An absent directory is logged and reported as success with 0.
   */
  @Override
  public Future<WriteInfo, VfsError> delete(ZimbraId zimbraId) {
    final Promise<WriteInfo, VfsError> promise = new VfsPromise<WriteInfo>();
    final Directory accounts = mBackupDir.resolveDirectory("accounts");
    final Directory accountDirectory = accounts.resolveDirectory(zimbraId.toString());
    final File accountFile = accountDirectory.resolveFile("account_info");

    LegacyBackupStoreMetadataExtractor<ZimbraId> accountBackupStoreMetadataBuilder = new LegacyBackupStoreMetadataExtractor<>(
        zimbraId,
        mAccountsMetadata,
        accountFile,
        new MostRecentDateSelector(),
        mLimitedMetadataReader
    );
    final BackupLock lock = lock(zimbraId);
    try {
      if (accountDirectory.exists().syncAndGet()) {
        Container lastStatus = accountBackupStoreMetadataBuilder.getMetadata(mEmptyExceptionReceiver).cloneLastState();
        lastStatus.putBoolean("deleted", true);
        MetadataState newMetadataState = new MetadataStateImpl(
            lastStatus
        );

        Metadata metadataToWrite = new MetadataImpl(
            zimbraId.toString(),
            Collections.singletonList(newMetadataState)
        );
        Future<WriteInfo, VfsError> writeStatePromise = writeAccount(
            metadataToWrite,
            zimbraId
        );

        promise.setSuccess(writeStatePromise.get());

      } else {
        ZELog.backup.warn("Cannot delete account '" + zimbraId + "' not found in backup");
        promise.setSuccess(new WriteInfoImpl(0L));
      }
    } catch (Exception e) {
      promise.setFailure(e);
      return promise;
    } finally {
      mAccountsMetadata.expire(zimbraId);
      lock.unlock();
    }
    return promise;
  }

  /**
   * Only server configurations are purged here, by the "NAME" string stored in the container;
   * other container types leave storage untouched.
   */
  @Override
  public Future<WriteInfo, VfsError> purgeContainer(
      BackupContainerId containerId, Container container
  ) {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

    if (containerId.getBackupContainerType().equals(BackupContainerType.SERVER_CONFIG)) {
      LegacyBackupStoreServerConfiguration serverConfigurationStore = new LegacyBackupStoreServerConfiguration(
          mBackupDir);
      return serverConfigurationStore.remove(container.getString("NAME"));
    }

    return promise;
  }

  /**
   * Removes server/<name>. A missing file is only logged, so the result is success with 0 unless
   * the VFS raises an error.
   */
  @Override
  public Future<WriteInfo, VfsError> purgeServerConfiguration(String nameOfServerConfig) {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

    Directory serverDir = mBackupDir.resolveDirectory("server");
    File config = serverDir.resolveFile(nameOfServerConfig);

    try {
      if (config.exists().syncAndGet() ){
        config.remove().syncAndGet();
      } else {
        ZELog.backup.warn("Server Configuration " + config.getName() + " not found.");
      }
    } catch (VfsError vfsError) {
      promise.setFailure(vfsError);
      return promise;
    }
    promise.setSuccess(new WriteInfoImpl(0L));

    return promise;
  }

  /**
   * Both capability flags are fixed true, matching writeContainer, which handles statistics and
   * server configurations.
   */
  @Override
  public boolean canWriteStatistics() {
    return true;
  }

  @Override
  public boolean canWriteServerConfig() {
    return true;
  }

  /**
   * The backup directory must exist before the per-server marker lock_<server id> can be created
   * inside it, so it is created first when absent. For server id "srv1" the marker is lock_srv1,
   * and a VfsError from either step fails the future.
   */
  @Override
  public Future<WriteInfo, VfsError> initialize() {
    final String mylockfilename = "lock_" + mConfigAccessor.getCurrentServerId();
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    try {

      if ( !mBackupDir.exists().syncAndGet() ){
        mBackupDir.create().syncAndGet();
      }

      mBackupDir
          .resolveFile(mylockfilename)
          .create()
          .syncAndGet();

      promise.setSuccess(new WriteInfoImpl(0L));

    } catch (VfsError vfsError) {
      promise.setFailure(vfsError);
    }
    return promise;
  }

  /**
   * Hard-deletes the item file without taking the store lock. The cache entry is expired before
   * removal, and any Throwable, not only VfsError, becomes the failure.
   */
  @Override
  public Future<Null, VfsError> remove(ZimbraItemId zimbraItemId) {
    final Promise<Null, VfsError> promise = new VfsPromise<>();
    mItemsMetadata.expire(zimbraItemId);
    try {
      getItemFileById(zimbraItemId).remove().syncAndGet();
    }catch (Throwable t){
      return promise.setFailure(t);
    }
    return promise.setSuccess(null);
  }

  /**
   * Same as the item variant, but for the account_info file returned by the inherited
   * getAccountInfoFile.
   */
  @Override
  public Future<Null, VfsError> remove(ZimbraId zimbraId) {
    final Promise<Null, VfsError> promise = new VfsPromise<>();
    mAccountsMetadata.expire(zimbraId);
    try {
      getAccountInfoFile(zimbraId).remove().syncAndGet();
    }catch (Throwable t){
      return promise.setFailure(t);
    }
    return promise.setSuccess(null);
  }
}
