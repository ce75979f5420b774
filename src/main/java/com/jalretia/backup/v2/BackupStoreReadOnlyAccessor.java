/*
 * Declares the synchronous read side of a backup store accessor. Visits go through
 * BackupAccountVisitor and BackupItemVisitor, with errors routed to an ExceptionReceiver. Reads
 * return values directly and declare ExecutionException and InterruptedException for a failed or
 * interrupted wait. It also lets StoreListener objects register and unregister, and reports
 * capabilities, name, root and store info.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.lib.Filter;

public interface BackupStoreReadOnlyAccessor
{
  void visitAccountById(
      BackupAccountVisitor accountVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, ZimbraId accountId
  );

  void visitAccountByIdIgnoreNotFound(
      BackupAccountVisitor accountVisitor,
      ExceptionReceiver exceptionReceiver, DateSelector dateSelector,
      ZimbraId accountId
  );

  /**
   * Unlike the other account visits, the account is selected by an int mailbox id rather than a
   * ZimbraId.
   */
  void visitAccountByMailboxId(
      BackupAccountVisitor accountVisitor,
      ExceptionReceiver exceptionReceiver, DateSelector backupDateSelector,
      int backupMailboxId
  );

  void visitAccounts(
      BackupAccountVisitor accountVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupAccount> filter
  );

  void visitMultiAccounts(
      BackupAccountVisitor accountVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupAccount> filter
  );

  void visitItemById(
      BackupItemVisitor backupItemVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, ZimbraItemId itemId
  );

  /**
   * The only visit here that declares a checked exception, UnableToFindAccountInPathError, which
   * BackupStoreAccessorWrapper passes straight through.
   */
  void visitItemByIdIgnoreNotFound(
      BackupItemVisitor backupItemVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, ZimbraItemId itemId
  )
      throws UnableToFindAccountInPathError;

  void visitItems(
      BackupItemVisitor backupItemVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> backupItemFilter,
      ZimbraId accountId
  );

  void visitMultiItems(
      BackupItemVisitor backupItemVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> backupItemFilter,
      ZimbraId accountId
  );

  void visitItemsSkipDeleted(
      BackupItemVisitor backupItemVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> backupItemFilter,
      ZimbraId accountId
  );

  /**
   * The int backupOldSequence is the extra argument that sets modified visits apart from
   * visitItems; its range is left to implementations.
   */
  void visitModifiedItems(
      BackupItemVisitor backupItemVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> backupItemFilter,
      ZimbraId accountId, int backupOldSequence
  );

  void visitModifiedMultiItems(
      BackupItemVisitor backupItemVisitor, ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector, Filter<BackupItem> backupItemFilter,
      ZimbraId accountId, int backupOldSequence
  );

  /**
   * Throws OperationBlockingError; the varargs array is empty when no check types are given.
   */
  void check(CheckType... checkType) throws OperationBlockingError;

  List<String> getServerConfigurationsList(long sequence)
      throws ExecutionException, InterruptedException;

  ScanStatistics readScanStatistics();

  ScanAccountStatistics readAccountScanStatistics(ZimbraId accountId)
      throws ExecutionException, InterruptedException;

  ServerConfig readServerConfigurations(long sequence)
      throws ExecutionException, InterruptedException;

  /**
   * The two overloads differ only in parameter type, so a bare null argument will not compile
   * without a cast.
   */
  List<ServerConfig> readAllServerConfigurations(ExceptionReceiver exceptionReceiver)
      throws ExecutionException, InterruptedException;

  List<ServerConfig> readAllServerConfigurations(List<String> excluded)
      throws ExecutionException, InterruptedException;

  boolean canReadAccountScanStatistics();

  boolean canReadScanStatistics();

  boolean canReadServerConfigurations();

  String getName();

  Directory getRoot();

  StoreInfo getInfo();

  /**
   * Paired with unregisterListener; neither returns a status, so callers get no signal of whether
   * a listener was present.
   */
  void registerListener(StoreListener storeListener);

  void unregisterListener(StoreListener storeListener);

  PurgeStatistics readPurgeStatistics() throws ExecutionException, InterruptedException;

  /**
   * Declares OperationBlockingError, like check, rather than the concurrency exceptions of the
   * other reads.
   */
  int countLocalActiveAccounts() throws OperationBlockingError;
}
