/*
 * Forwards each call it defines to one wrapped BackupStoreAccessor given at construction, and
 * returns that accessor's results, futures and exceptions unchanged. The class is abstract, so a
 * subclass overrides only the calls it needs to intercept and relies on these forwards for the
 * rest. Any interface method not defined here must also come from the subclass. No state beyond
 * the wrapped reference is kept and no call order is imposed: each method is a single delegation,
 * with its arguments passed in the same order.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.lib.Filter;

public abstract class BackupStoreAccessorWrapper implements BackupStoreAccessor
{
  /**
   * Target of every forwarded call. It is final, so one wrapper stays bound to one accessor for
   * its whole lifetime.
   */
  private final BackupStoreAccessor mStoreAccessor;

  /**
   * No null check is made here, so a null accessor only shows up as a NullPointerException on the
   * first forwarded call.
   */
  public BackupStoreAccessorWrapper(BackupStoreAccessor storeAccessor)
  {
    mStoreAccessor = storeAccessor;
  }

  /**
   * Write calls hand back the wrapped accessor's future as it is. The wrapper neither waits on it
   * nor inspects the WriteInfo or VfsError it completes with.
   */
  @Override
  public Future<WriteInfo, VfsError> writeBackupAccount(BackupAccount backupAccount)
  {
    return mStoreAccessor.writeBackupAccount(backupAccount);
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupAccount(BackupAccount backupAccount)
  {
    return mStoreAccessor.overwriteBackupAccount(backupAccount);
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupAccountIgnoreSequence(BackupAccount backupAccount)
  {
    return mStoreAccessor.writeBackupAccountIgnoreSequence(backupAccount);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeDigest(String digest)
  {
    return mStoreAccessor.purgeDigest(digest);
  }

  @Override
  public Future<WriteInfo, VfsError> writeBackupItem(BackupItem backupItem)
  {
    return mStoreAccessor.writeBackupItem(backupItem);
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteBackupItem(BackupItem backupItem)
  {
    return mStoreAccessor.overwriteBackupItem(backupItem);
  }

  /**
   * Visit calls are synchronous forwards. Items reach the visitor and failures reach the exception
   * receiver as the wrapped accessor delivers them, with the date selector, filter and account id
   * passed through unaltered.
   */
  @Override
  public void visitItems(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> filter,
      ZimbraId accountId
  )
  {
    mStoreAccessor.visitItems(visitor, exceptionReceiver, dateSelector, filter, accountId);
  }

  @Override
  public void visitItemsSkipDeleted(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> filter,
      ZimbraId accountId
  )
  {
    mStoreAccessor.visitItemsSkipDeleted(visitor, exceptionReceiver, dateSelector, filter, accountId);
  }

  /**
   * The modified sequence int goes through as given, so any range rule for it is the wrapped
   * accessor's to enforce.
   */
  @Override
  public void visitModifiedItems(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> filter,
      ZimbraId accountId,
      int modifiedSequence
  )
  {
    mStoreAccessor.visitModifiedItems(
        visitor,
        exceptionReceiver,
        dateSelector,
        filter,
        accountId,
        modifiedSequence
    );
  }

  @Override
  public void visitMultiAccounts(
      BackupAccountVisitor accountVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupAccount> filter
  )
  {
    mStoreAccessor.visitMultiAccounts(
        accountVisitor,
        exceptionReceiver,
        dateSelector,
        filter
    );
  }

  /**
   * Same argument list and order as visitModifiedItems; only the target method differs.
   */
  @Override
  public void visitModifiedMultiItems(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> filter,
      ZimbraId accountId,
      int modifiedSequence
  )
  {
    mStoreAccessor.visitModifiedMultiItems(
        visitor,
        exceptionReceiver,
        dateSelector,
        filter,
        accountId,
        modifiedSequence
    );
  }

  @Override
  public void visitMultiItems(
      BackupItemVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<BackupItem> filter,
      ZimbraId accountId
  )
  {
    mStoreAccessor.visitMultiItems(
        visitor,
        exceptionReceiver,
        dateSelector,
        filter,
        accountId
    );
  }

  /**
   * Capability answers come from the wrapped store. A subclass that overrides a write or read call
   * does not change what these report unless it overrides them too.
   */
  @Override
  public boolean canWriteStatistics()
  {
    return mStoreAccessor.canWriteStatistics();
  }

  /**
   * Overloaded with the ZimbraItemId variant below. Java picks the overload from the argument's
   * static type, and a bare null argument would not compile because it matches both.
   */
  @Override
  public Future<WriteInfo, VfsError> delete(ZimbraId accountId)
  {
    return mStoreAccessor.delete(accountId);
  }

  @Override
  public Future<WriteInfo, VfsError> initialize()
  {
    return mStoreAccessor.initialize();
  }

  @Override
  public StoreInfo getInfo()
  {
    return mStoreAccessor.getInfo();
  }

  /**
   * Checked ExecutionException and InterruptedException from the wrapped read propagate to the
   * caller unchanged.
   */
  @Override
  public PurgeStatistics readPurgeStatistics()
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readPurgeStatistics();
  }

  /**
   * Purge calls, like writes, return the wrapped future directly; the wrapper records no purge
   * statistics itself.
   */
  @Override
  public Future<WriteInfo, VfsError> purgeServerConfiguration(String configurationIdentifier)
  {
    return mStoreAccessor.purgeServerConfiguration(configurationIdentifier);
  }

  @Override
  public Future<WriteInfo, VfsError> writeScanStatistics(ScanStatistics scanStatistics)
  {
    return mStoreAccessor.writeScanStatistics(scanStatistics);
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupItem(ZimbraItemId itemID)
  {
    return mStoreAccessor.purgeBackupItem(itemID);
  }

  @Override
  public Future<WriteInfo, VfsError> writePurgeStatistics(PurgeStatistics purgeStatistics)
  {
    return mStoreAccessor.writePurgeStatistics(purgeStatistics);
  }

  @Override
  public ScanAccountStatistics readAccountScanStatistics(ZimbraId accountId)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAccountScanStatistics(accountId);
  }

  @Override
  public boolean canReadScanStatistics()
  {
    return mStoreAccessor.canReadScanStatistics();
  }

  @Override
  public boolean canReadAccountScanStatistics()
  {
    return mStoreAccessor.canReadAccountScanStatistics();
  }

  /**
   * The varargs array is passed on as the same array object, and calling check() with no arguments
   * passes an empty array. An OperationBlockingError from the wrapped check propagates.
   */
  @Override
  public void check(CheckType... checkTypes)
      throws OperationBlockingError
  {
    mStoreAccessor.check(checkTypes);
  }

  @Override
  public ScanStatistics readScanStatistics()
  {
    return mStoreAccessor.readScanStatistics();
  }

  @Override
  public Future<WriteInfo, VfsError> purgeBackupAccount(ZimbraId accountId)
  {
    return mStoreAccessor.purgeBackupAccount(accountId);
  }

  @Override
  public void visitAccounts(
      BackupAccountVisitor accountVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupAccount> filter
  )
  {
    mStoreAccessor.visitAccounts(accountVisitor, exceptionReceiver, dateSelector, filter);
  }

  @Override
  public void visitAccountByIdIgnoreNotFound(
      BackupAccountVisitor accountVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId
  )
  {
    mStoreAccessor.visitAccountByIdIgnoreNotFound(accountVisitor, exceptionReceiver, dateSelector, accountId);
  }

  @Override
  public void visitAccountByMailboxId(
      BackupAccountVisitor accountVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector backupDateSelector, int backupMailboxId
  )
  {
    mStoreAccessor.visitAccountByMailboxId(accountVisitor, exceptionReceiver, backupDateSelector, backupMailboxId);
  }

  @Override
  public ServerConfig readServerConfigurations(long configurationIdentifier)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readServerConfigurations(configurationIdentifier);
  }

  @Override
  public Future<WriteInfo, VfsError> writeAccountScanStatistics(ZimbraId accountId, ScanAccountStatistics accountScanStatistics)
  {
    return mStoreAccessor.writeAccountScanStatistics(accountId, accountScanStatistics);
  }

  /**
   * UnableToFindAccountInPathError from the wrapped accessor propagates; the wrapper adds no
   * not-found handling of its own.
   */
  @Override
  public void visitItemByIdIgnoreNotFound(
      BackupItemVisitor backupItemVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, ZimbraItemId itemId
  )
      throws UnableToFindAccountInPathError
  {
    mStoreAccessor.visitItemByIdIgnoreNotFound(backupItemVisitor, exceptionReceiver, dateSelector, itemId);
  }

  @Override
  public void visitItemById(
      BackupItemVisitor backupItemVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, ZimbraItemId itemId
  )
  {
    mStoreAccessor.visitItemById(backupItemVisitor, exceptionReceiver, dateSelector, itemId);
  }

  @Override
  public void visitAccountById(
      BackupAccountVisitor accountVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector backupDateSelector,
      ZimbraId accountId
  )
  {
    mStoreAccessor.visitAccountById(accountVisitor, exceptionReceiver, backupDateSelector, accountId);
  }

  /**
   * Declares throws Exception, so any checked exception the wrapped digest write throws reaches
   * the caller synchronously, not only a VfsError inside the future.
   */
  @Override
  public Future<WriteInfo, VfsError> writeDigest(ContentAccessor contentAccessor)
      throws Exception
  {
    return mStoreAccessor.writeDigest(contentAccessor);
  }

  @Override
  public boolean canWriteServerConfig()
  {
    return mStoreAccessor.canWriteServerConfig();
  }

  @Override
  public Future<WriteInfo, VfsError> writeServerConfig(
      long configurationIdentifier,
      ServerConfig serverConfig
  )
  {
    return mStoreAccessor.writeServerConfig(configurationIdentifier, serverConfig);
  }

  /**
   * Two overloads take either an ExceptionReceiver or a list of strings to exclude. As with
   * delete, a bare null argument is ambiguous and will not compile.
   */
  @Override
  public List<ServerConfig> readAllServerConfigurations(ExceptionReceiver exceptionReceiver)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAllServerConfigurations(exceptionReceiver);
  }

  @Override
  public List<ServerConfig> readAllServerConfigurations(List<String> exclude)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAllServerConfigurations(exclude);
  }

  @Override
  public List<String> getServerConfigurationsList(long time)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.getServerConfigurationsList(time);
  }

  /**
   * Same name as delete(ZimbraId) but takes a ZimbraItemId. Each forwards to the matching overload
   * on the wrapped accessor because the static type is kept.
   */
  @Override
  public Future<WriteInfo, VfsError> delete(ZimbraItemId accountId)
  {
    return mStoreAccessor.delete(accountId);
  }

  @Override
  public boolean canReadServerConfigurations()
  {
    return mStoreAccessor.canReadServerConfigurations();
  }

  /**
   * Name and root are the wrapped store's, so callers cannot tell the wrapper from the store by
   * these.
   */
  @Override
  public String getName()
  {
    return mStoreAccessor.getName();
  }

  @Override
  public Directory getRoot()
  {
    return mStoreAccessor.getRoot();
  }

  /**
   * OperationBlockingError from the wrapped count propagates unchanged.
   */
  @Override
  public int countLocalActiveAccounts()
      throws OperationBlockingError
  {
    return mStoreAccessor.countLocalActiveAccounts();
  }

  /**
   * Completes with the vfs Null type rather than WriteInfo, unlike the other write and purge calls
   * here.
   */
  @Override
  public Future<Null, VfsError> remove(String commitSHA1)
  {
    return mStoreAccessor.remove(commitSHA1);
  }
}
