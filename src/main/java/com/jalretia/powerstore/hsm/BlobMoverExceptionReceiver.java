/*
 * Gathers failures from background blob moves into one error the caller can raise later.
 * Interruptions and blocking errors are stored as they are; any other failure is logged and
 * counted by the shared I/O audit as a VfsError, and once the audit refuses one more, a
 * TooManyIOErrorsError is stored instead. The mover polls getLastException to stop on the stored
 * error.
 */
package com.jalretia.powerstore.hsm;

import com.google.inject.Inject;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.TooManyIOErrorsError;
import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.powerstore.services.TrivialIOAudit;
import com.jalretia.utils.ExceptionReceiver;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.Utils;

public class BlobMoverExceptionReceiver implements ExceptionReceiver
{

  private final TrivialIOAudit mTrivialIOAudit;
  private final Lock mLock;
  /**
   * First blocking error recorded, or null while none has been; read and written under mLock.
   */
  private OperationBlockingError mBlockingError;

  @Inject
  public BlobMoverExceptionReceiver(TrivialIOAudit trivialIOAudit)
  {
    this.mTrivialIOAudit = trivialIOAudit;
    this.mBlockingError = null;
    this.mLock = new ReentrantLock();
  }

  /**
   * Rethrows the error so the catch clauses can sort it by type; it returns true whatever the
   * outcome.
   */
  @Override
  public boolean receiveException(Throwable err) {
    try {
      throw err;
    } catch (InterruptedException ex) {
      setBlockingError(new OperationBlockingError(ex));
    } catch (OperationBlockingError ex) {
      setBlockingError(ex);
    } catch ( Throwable ex) {
      ZELog.powerstore.err(Utils.exceptionToString(ex));
      // The audit counts the failure; a non-I/O error is wrapped twice so it can be counted the
      // same way.
      try {
        if (err instanceof VfsError) {
          mTrivialIOAudit.addException((VfsError)err);
        } else if (err instanceof IOException) {
          mTrivialIOAudit.addException(new VfsError((IOException) err));
        } else {
          mTrivialIOAudit.addException(new VfsError(new IOException(err)));
        }
      } catch (TrivialIOError tooMany) {
        // The audit signals its limit by throwing, which becomes a blocking error naming the
        // maximum.
        setBlockingError(new TooManyIOErrorsError(mTrivialIOAudit.getMaxIoErrors(), ex.getMessage()));
      }
    }
    return true;
  }

  private void setBlockingError(OperationBlockingError err) {

    mLock.lock();
    try {

      // Later errors are dropped, so the first cause is the one reported.
      if (mBlockingError == null) {

        mBlockingError = err;

      }
    } finally {

      mLock.unlock();

    }

  }

  @Override
  public List<Throwable> getExceptionList() {

    return Collections.emptyList();

  }

  /**
   * Throws the stored error on every call until reset clears it, and returns normally while none
   * is stored.
   */
  @Override
  public void getLastException() throws OperationBlockingError {

    mLock.lock();
    try {

      if (mBlockingError != null) {

        throw mBlockingError;

      }
    } finally {

      mLock.unlock();

    }

  }

  @Override
  public boolean hasExceptions()
  {
    return false;
  }

  public void reset() {

    mBlockingError = null;

  }

  public void addProcessedIO(int i)
  {
    mTrivialIOAudit.addProcessedIO(i);
  }
}
