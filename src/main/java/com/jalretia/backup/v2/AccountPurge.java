/*
 * Purge step that removes every account collected in an AccountPurgeList from the backup store,
 * one at a time, and stops early on a stop request or on the first failure. clean then empties the
 * list. The list must be filled, for example by AccountPurgeListVisitor, before purge reads it.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.op.GenericOperationStopper;

import java.util.Set;

import org.openzal.zal.ZimbraId;

public class AccountPurge extends AbstractPurge
{
  private final AccountPurgeList         mAccountPurgeList;
  private final GenericOperationStopper  mGenericOperationStopper;
  private final BackupStoreAccessor      mAccessor;

  public AccountPurge(AbstractPurge next, AccountPurgeList accountPurgeList, GenericOperationStopper genericOperationStopper, BackupStoreAccessor accessor)
  {
    super(next);
    mAccountPurgeList = accountPurgeList;
    mGenericOperationStopper = genericOperationStopper;
    mAccessor = accessor;
  }

  @Override
  public Future<WriteInfo,VfsError> purge() {
    Promise<WriteInfo,VfsError> promise = new VfsPromise<WriteInfo>();
    Set<String> purgedAccounts = mAccountPurgeList.getList();
    for( String account:purgedAccounts )
    {
      // Checked before each account. A stop ends the loop with a success result and leaves later
      // accounts in the list unpurged.
      if ( mGenericOperationStopper.isStopping() )
      {
        promise.setSuccess(new WriteInfoImpl(0));
        return promise;
      }
      Future<WriteInfo,VfsError> future = mAccessor.purgeBackupAccount(new ZimbraId(account));
      // The future is checked as soon as the call returns. On the first failure the remaining
      // accounts are skipped and the promise fails with that cause.
      if ( !future.isSuccess() ) {
        ZELog.backup.crit("Unable to purge account: " + account);
        promise.setFailure(future.cause());
        return promise;
      }
      ZELog.backup.info("Purged account: " + account);
    }
    promise.setSuccess(new WriteInfoImpl(0));
    return promise;
  }

  @Override
  public Future<WriteInfo,VfsError> clean()
  {
    Promise<WriteInfo,VfsError> promise = new VfsPromise<WriteInfo>();
    mAccountPurgeList.clean();
    promise.setSuccess(new WriteInfoImpl(0));
    return promise;
  }

  @Override
  public boolean hasNext()
  {
    // Overrides the base null test and reports true whatever next step was given.
    return true;
  }
}
