/*
 * Wraps a backup store accessor so that each successful write or delete during a scan also updates
 * counters: scan-wide ones in the shared ScanStatistics, and per-account ones from a
 * ScanAccountStatisticsProvider built over the same wrapped accessor. Each overridden call first
 * delegates to the parent and then inspects the returned result. A written length above zero
 * counts as a change, and isNew separates new entries from updated ones. Failures are logged as
 * warnings and the future is returned unchanged, except for digests, where a new promise relays
 * the outcome. Listener registration is refused.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.op.Operation;
import com.jalretia.op.backup.scan.ScanAccountStatisticsProvider;

import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class SmartScanOperationStoreAccessorWrapper extends BackupStoreAccessorWrapper
{
  private final Operation mOperation;
  private final Clock mClock;
  protected final ScanStatistics mScanStatistics;
  protected final ScanAccountStatisticsProvider mAccountStatisticsProvider;

  public SmartScanOperationStoreAccessorWrapper(
      final Operation operation,
      BackupStoreAccessor zSync,
      ScanStatistics scanStatistics,
      Clock clock
  )
  {
    super(zSync);
    mOperation = operation;
    mClock = clock;
    mScanStatistics = scanStatistics;
    mAccountStatisticsProvider = new ScanAccountStatisticsProvider(zSync, clock);
  }

  public SmartScanOperationStoreAccessorWrapper(
      final Operation operation,
      BackupStoreAccessor zSync,
      ScanStatistics scanStatistics
  )
  {
    this(operation, zSync, scanStatistics, ActualClock.sInstance);
  }

  public ScanAccountStatistics getAccountStatistics(ZimbraId zimbraId)
  {
    return mAccountStatisticsProvider.get(zimbraId);
  }

  public Future<WriteInfo,VfsError> writeDeepScanStatistics(
      String state
  )
  {
    return writeScanStatistics(state, true);
  }

  public Future<WriteInfo,VfsError> writeScanStatistics(
      String state
  )
  {
    return writeScanStatistics(state, false);
  }

  /**
   * The isDeep argument only decides whether the last deep-scan time is refreshed. The deep flag
   * recorded in the statistics comes from the operation's exported isDeep parameter, which
   * defaults to false.
   */
  public Future<WriteInfo,VfsError> writeScanStatistics(
      String state, boolean isDeep
  )
  {
    mScanStatistics.setIsDeep(mOperation.exportParameters().optBoolean("isDeep", false));
    mScanStatistics.setLastOutcome(state);
    if ( isDeep ) {
      mScanStatistics.updateLastDeepScanTime();
    }

    // A failure is only logged, and the caller still receives the failed future.
    final Future<WriteInfo,VfsError> future = super.writeScanStatistics(mScanStatistics);
    if( !future.isSuccess() )
    {
      ZELog.backup.warn(Utils.exceptionToString(future.cause()));
    }
    return future;
  }

  public Future<WriteInfo,VfsError> writeAccountScanStatistics(ZimbraId zimbraId)
  {
    final Future<WriteInfo,VfsError> future = super.writeAccountScanStatistics(zimbraId, getAccountStatistics(zimbraId));
    if( !future.isSuccess() )
    {
      ZELog.backup.warn(Utils.exceptionToString(future.cause()));
    }
    return future;
  }

  @Override
  public Future<WriteInfo,VfsError> writeBackupAccountIgnoreSequence(
      BackupAccount backupAccount
  )
  {
    final Future<WriteInfo,VfsError> future = super.writeBackupAccountIgnoreSequence(backupAccount);
    if( future.isSuccess() ) {
      try {
        final WriteInfo writeInfo = future.get();
        // Only a positive written length is counted. For example, an account rewritten with length
        // 0 changes neither counter, and errors from get() are logged rather than passed on.
        if (writeInfo.getWrittenLength() > 0) {
          if (writeInfo.isNew()) {
            mScanStatistics.incrementNewAccounts();
          } else {
            mScanStatistics.incrementUpdatedAccounts();
          }
        }
      }
      catch ( Exception e )
      {
        ZELog.backup.warn(Utils.exceptionToString(e));
      }
    }
    else
    {
      ZELog.backup.warn(Utils.exceptionToString(future.cause()));
    }
    return future;
  }

  @Override
  public Future<WriteInfo,VfsError> writeBackupItem(
      BackupItem backupItem
  )
  {
    final Future<WriteInfo,VfsError> future = super.writeBackupItem(backupItem);
    if( future.isSuccess() )
    {
      // The per-account backed-up count rises on any successful write, even one with zero length,
      // while the scan-wide counters below need a positive length. A new item bumps both the new
      // and backed-up totals; an updated item bumps only the updated total.
      mAccountStatisticsProvider.get(backupItem.getId().getAccountId()).incrementBackupedItems();
      try
      {
        final WriteInfo writeInfo = future.get();
        if (writeInfo.getWrittenLength() > 0) {
          if (writeInfo.isNew()) {
            mScanStatistics.incrementNewItems();
            mScanStatistics.incrementBackupedItems();
          } else {
            mScanStatistics.incrementUpdatedItems();
          }
        } else if( !future.isSuccess() ) {
          ZELog.backup.warn(Utils.exceptionToString(future.cause()));
        }
      }
      catch ( Exception e )
      {
        ZELog.backup.warn(Utils.exceptionToString(e));
      }
    }
    return future;
  }

  @Override
  public Future<WriteInfo,VfsError> writeDigest( ContentAccessor contentAccessor ) throws Exception
  {
    final Promise<WriteInfo,VfsError> promise = new VfsPromise<>();
    // The listener may run after this method returns, so callers must wait on the returned
    // promise. Only a positive written length counts as a new digest, and a failure is both logged
    // and passed on as the promise's failure.
    super.writeDigest(contentAccessor).addListener(new FutureListener<WriteInfo, VfsError>() {
      @Override
      public void operationComplete(final Future<WriteInfo, VfsError> future) throws Exception {
        if (future.isSuccess()) {
          if (future.get().getWrittenLength() > 0) {
            mScanStatistics.incrementNewDigests();
          }
          promise.setSuccess(future.get());
        } else {
          ZELog.backup.warn(Utils.exceptionToString(future.cause()));
          promise.setFailure(future.cause());
        }
      }
    });
    return promise;
  }

  @Override
  public Future<WriteInfo,VfsError> delete(ZimbraId zimbraId)
  {
    final Future<WriteInfo,VfsError> accountFuture = super.delete(zimbraId);
    if ( accountFuture.isSuccess() )
    {
      // A zero written length means nothing was deleted, and the deleted-accounts counter stays
      // unchanged.
      if (accountFuture.getNow().getWrittenLength() > 0) {
        mScanStatistics.incrementDeletedAccounts();
      }
    }
    return accountFuture;
  }

  @Override
  public Future<Null,VfsError> remove(String path)
  {
    return super.remove(path);
  }

  @Override
  public Future<WriteInfo,VfsError> delete(ZimbraItemId zimbraItemId)
  {
    final Future<WriteInfo,VfsError> accountFuture = super.delete(zimbraItemId);
    final WriteInfo writeInfo = accountFuture.getNow();
    if ( accountFuture.isSuccess())
    {
      // This follows the account rule: only a positive written length counts as a deleted item.
      if (writeInfo.getWrittenLength() > 0) {
        mScanStatistics.incrementDeletedItems();
      }
    }
    return accountFuture;
  }

  @Override
  public int countLocalActiveAccounts()
    throws OperationBlockingError {
    return super.countLocalActiveAccounts();
  }

  /**
   * Listeners are not forwarded, so registering or unregistering one always throws
   * UnsupportedOperationException.
   */
  @Override
  public void registerListener(
      StoreListener storeListener
  ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unregisterListener(
      StoreListener storeListener
  ) {
    throw new UnsupportedOperationException();
  }
}
