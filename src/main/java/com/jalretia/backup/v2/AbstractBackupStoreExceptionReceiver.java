/*
 * Serializes access to an exception store. Each public ExceptionReceiver method is synchronized on
 * the instance and delegates to the matching abstract underscore method, so subclasses keep their
 * storage without their own locking.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;

public abstract class AbstractBackupStoreExceptionReceiver implements ExceptionReceiver
{
  protected abstract boolean _receiveException(Throwable exception);

  protected abstract List<Throwable> _getExceptionList();

  /**
   * Reports through a thrown OperationBlockingError rather than a return value, and
   * getLastException passes that throw through unchanged.
   */
  protected abstract void _getLastException()
    throws OperationBlockingError;

  protected abstract boolean _hasExceptions();

  @Override
  public synchronized boolean receiveException(Throwable exception)
  {
    return _receiveException(exception);
  }

  @Override
  public synchronized List<Throwable> getExceptionList()
  {
    return _getExceptionList();
  }

  @Override
  public synchronized void getLastException()
    throws OperationBlockingError
  {
    _getLastException();
  }

  @Override
  public synchronized boolean hasExceptions()
  {
    return _hasExceptions();
  }
}
