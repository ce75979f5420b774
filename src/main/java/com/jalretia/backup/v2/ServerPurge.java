/*
 * Deletes each stored server configuration that the accessor lists for the fixed clock value, one
 * at a time, and stops at the first failed purge or at a stop request; clean does no work and
 * hasNext always reports more work.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.op.GenericOperationStopper;

import java.util.List;

public class ServerPurge extends AbstractPurge {

  private final GenericOperationStopper mGenericOperationStopper;
  private final BackupStoreAccessor mAccessor;
  private final long mClock;

  public ServerPurge(AbstractPurge child, GenericOperationStopper genericOperationStopper, BackupStoreAccessor accessor, long clock) {
    super(child);
    mGenericOperationStopper = genericOperationStopper;
    mAccessor = accessor;
    mClock = clock;
  }

  /**
   * Only already-settled results are checked. On the first failure the accessor's own future is
   * returned as it is, so later configurations are not attempted. An exception thrown while
   * listing or purging becomes a failed promise, and success always carries a zero written length.
   */
  @Override
  public Future<WriteInfo,VfsError> purge() {
    final Promise<WriteInfo,VfsError> promise = new VfsPromise<>();
    try {
      final List<String> listConf = mAccessor.getServerConfigurationsList(mClock);
      for (final String fileName : listConf) {

        // a stop request ends the purge early but still counts as success
        if (mGenericOperationStopper.isStopping()) {
          promise.setSuccess(new WriteInfoImpl(0L));
          return promise;
        }

        Future<WriteInfo, VfsError> future = mAccessor.purgeServerConfiguration(fileName);
        if (!future.isSuccess()) {
          ZELog.backup.crit("Unable to Purge Server Configuration: " + fileName);
          return future;
        } else {
          ZELog.backup.info("Purge Server Configuration: " + fileName);
        }
      }
    } catch (Exception e) {
      promise.setFailure(e);
      return promise;
    }
    promise.setSuccess(new WriteInfoImpl(0L));
    return promise;
  }

  /**
   * There is no cleanup step, so the result is always an already-succeeded, zero-length write.
   */
  @Override
  public Future<WriteInfo,VfsError> clean() {
    final Promise<WriteInfo,VfsError> promise = new VfsPromise<>();
    promise.setSuccess(new WriteInfoImpl(0L));
    return promise;
  }

  @Override
  public boolean hasNext() {
    return true;
  }

}
