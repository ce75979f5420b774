/*
 * Exposes a backup store through the read-only accessor interface by forwarding calls to an
 * accessor given at construction. Each visit, read, check and capability method passes its
 * arguments through unchanged and returns the wrapped result. Visitors, filters and exception
 * receivers therefore stay the caller's, and checked exceptions propagate as thrown. Only
 * registerListener and unregisterListener differ: both throw UnsupportedOperationException without
 * reaching the wrapped accessor. The wrapper holds no state besides that reference.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.PurgeStatistics;
import com.jalretia.backup.v2.ScanAccountStatistics;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.backup.v2.ServerConfig;
import com.jalretia.backup.v2.StoreInfo;
import com.jalretia.backup.v2.StoreListener;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.lib.Filter;

public class BackupStoreReadOnlyAccessorWrapper
  implements BackupStoreReadOnlyAccessor
{
  /**
   * Assigned once by the constructor and never replaced; there is no null check, so a null
   * accessor shows up as a NullPointerException on the first forwarded call rather than at
   * construction.
   */
  private final BackupStoreReadOnlyAccessor mStoreAccessor;

  /**
   * The caller's receiver is forwarded as is and nothing is caught here, so whatever the wrapped
   * visit reports or throws reaches the caller unchanged.
   */
  @Override
  public void visitAccountById(
    BackupAccountVisitor visitor,
    ExceptionReceiver receiver,
    DateSelector selector,
    ZimbraId filter
  )
  {
    mStoreAccessor.visitAccountById(visitor, receiver, selector, filter);
  }

  /**
   * Skipping an account that is not found is left entirely to the wrapped accessor; the wrapper
   * adds no handling of its own.
   */
  @Override
  public void visitAccountByIdIgnoreNotFound(
    BackupAccountVisitor visitor,
    ExceptionReceiver receiver,
    DateSelector selector,
    ZimbraId filter
  )
  {
    mStoreAccessor.visitAccountByIdIgnoreNotFound(visitor, receiver, selector, filter);
  }

  /**
   * Looks accounts up by the numeric mailbox id rather than a ZimbraId; the int is passed through
   * without validation.
   */
  @Override
  public void visitAccountByMailboxId(
    BackupAccountVisitor visitor,
    ExceptionReceiver receiver,
    DateSelector selector,
    int filter
  )
  {
    mStoreAccessor.visitAccountByMailboxId(visitor, receiver, selector, filter);
  }

  @Override
  public void visitAccounts(
    BackupAccountVisitor visitor,
    ExceptionReceiver receiver,
    DateSelector selector,
    Filter<BackupAccount> filter
  )
  {
    mStoreAccessor.visitAccounts(visitor, receiver, selector, filter);
  }

  @Override
  public void visitItemById(
    BackupItemVisitor visitor,
    ExceptionReceiver receiver,
    DateSelector selector,
    ZimbraItemId filter
  )
  {
    mStoreAccessor.visitItemById(visitor, receiver, selector, filter);
  }

  /**
   * UnableToFindAccountInPathError from the wrapped call reaches the caller uncaught.
   */
  @Override
  public void visitItemByIdIgnoreNotFound(
    BackupItemVisitor visitor,
    ExceptionReceiver receiver,
    DateSelector selector,
    ZimbraItemId filter
  )
    throws UnableToFindAccountInPathError
  {
    mStoreAccessor.visitItemByIdIgnoreNotFound(visitor, receiver, selector, filter);
  }

  @Override
  public void visitItems(
    BackupItemVisitor visitor,
    ExceptionReceiver receiver,
    DateSelector selector,
    Filter<BackupItem> filter,
    ZimbraId zimbraId
  )
  {
    mStoreAccessor.visitItems(visitor, receiver, selector, filter, zimbraId);
  }

  @Override
  public void visitItemsSkipDeleted(
    BackupItemVisitor visitor,
    ExceptionReceiver receiver,
    DateSelector selector,
    Filter<BackupItem> filter,
    ZimbraId accountId
  )
  {
    mStoreAccessor.visitItemsSkipDeleted(visitor, receiver, selector, filter, accountId);
  }

  /**
   * dateAfterDays is not range-checked here; zero or negative values reach the wrapped accessor
   * exactly as given.
   */
  @Override
  public void visitModifiedItems(
    BackupItemVisitor visitor,
    ExceptionReceiver receiver,
    DateSelector selector,
    Filter<BackupItem> filter,
    ZimbraId accountId,
    int dateAfterDays
  )
  {
    mStoreAccessor.visitModifiedItems(visitor, receiver, selector, filter, accountId, dateAfterDays);
  }

  @Override
  public void visitMultiAccounts(
    BackupAccountVisitor backupAccountVisitor,
    ExceptionReceiver exceptionReceiver,
    DateSelector dateSelector,
    Filter<BackupAccount> backupAccountFilter
  )
  {
    mStoreAccessor.visitMultiAccounts(backupAccountVisitor, exceptionReceiver, dateSelector, backupAccountFilter);
  }

  /**
   * changeId and collectionId are forwarded without checks, as in visitModifiedItems.
   */
  @Override
  public void visitModifiedMultiItems(
    BackupItemVisitor backupItemVisitor,
    ExceptionReceiver exceptionReceiver,
    DateSelector dateSelector,
    Filter<BackupItem> backupItemFilter,
    ZimbraId collectionId,
    int changeId
  )
  {
    mStoreAccessor.visitModifiedMultiItems(backupItemVisitor, exceptionReceiver, dateSelector, backupItemFilter, collectionId, changeId);
  }

  @Override
  public void visitMultiItems(
    BackupItemVisitor backupItemVisitor,
    ExceptionReceiver exceptionReceiver,
    DateSelector dateSelector,
    Filter<BackupItem> backupItemFilter,
    ZimbraId collectionId
  )
  {
    mStoreAccessor.visitMultiItems(backupItemVisitor, exceptionReceiver, dateSelector, backupItemFilter, collectionId);
  }

  /**
   * The varargs array is forwarded as a single array, so the wrapped accessor sees the same types
   * in the same order, and an empty array when called with no arguments.
   */
  @Override
  public void check(CheckType... types)
    throws OperationBlockingError
  {
    mStoreAccessor.check(types);
  }

  /**
   * ExecutionException and InterruptedException from the wrapped accessor are not caught here.
   */
  @Override
  public List<String> getServerConfigurationsList(long fromEpochTime)
    throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.getServerConfigurationsList(fromEpochTime);
  }

  @Override
  public ScanStatistics readScanStatistics()
  {
    return mStoreAccessor.readScanStatistics();
  }

  @Override
  public ScanAccountStatistics readAccountScanStatistics(ZimbraId accountId)
    throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAccountScanStatistics(accountId);
  }

  @Override
  public ServerConfig readServerConfigurations(long filterTimeStamp)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readServerConfigurations(filterTimeStamp);
  }

  /**
   * Overload taking a receiver; the one below takes a domain list instead, and which runs is
   * chosen at compile time by the argument's static type.
   */
  public List<ServerConfig> readAllServerConfigurations(ExceptionReceiver exceptionReceiver)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAllServerConfigurations(exceptionReceiver);
  }

  public List<ServerConfig> readAllServerConfigurations(List<String> filteredDomains)
      throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readAllServerConfigurations(filteredDomains);
  }


  /**
   * Capability answers come solely from the wrapped accessor, so the wrapper never reports a read
   * as possible when the wrapped store does not.
   */
  @Override
  public boolean canReadAccountScanStatistics()
  {
    return mStoreAccessor.canReadAccountScanStatistics();
  }

  @Override
  public boolean canReadScanStatistics()
  {
    return mStoreAccessor.canReadScanStatistics();
  }

  @Override
  public boolean canReadServerConfigurations()
  {
    return mStoreAccessor.canReadServerConfigurations();
  }

  /**
   * Delegated so the wrapper's string form is the wrapped accessor's rather than the default class
   * name and hash.
   */
  @Override
  public String toString()
  {
    return mStoreAccessor.toString();
  }

  public BackupStoreReadOnlyAccessorWrapper(BackupStoreReadOnlyAccessor storeAccessor)
  {
    mStoreAccessor = storeAccessor;
  }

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

  @Override
  public StoreInfo getInfo()
  {
    return mStoreAccessor.getInfo();
  }

  @Override
  public PurgeStatistics readPurgeStatistics()
    throws ExecutionException, InterruptedException
  {
    return mStoreAccessor.readPurgeStatistics();
  }

  /**
   * Listeners cannot be attached through this wrapper; the call fails before reaching the wrapped
   * accessor, so no listener is registered there either.
   */
  @Override
  public void registerListener(StoreListener mStoreListener)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unregisterListener(StoreListener mStoreListener)
  {
    // Rejected like registration; since nothing can be registered through the wrapper, there is
    // nothing here to remove.
    throw new UnsupportedOperationException();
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
}
