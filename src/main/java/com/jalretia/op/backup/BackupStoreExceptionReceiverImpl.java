/*
 * Records exceptions reported during a backup store run. _receiveException hands each throwable to
 * handleException, which rethrows it to test its type. An OperationBlockingError is logged, stored
 * and answered with false. Any other throwable escapes, is stored by _receiveException and
 * answered with true. The insertion-ordered set keeps a repeated throwable once, at its first
 * position.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Utils;

public class BackupStoreExceptionReceiverImpl extends AbstractBackupStoreExceptionReceiver
{
  protected final Set<Throwable> mExceptionList;

  public BackupStoreExceptionReceiverImpl()
  {
    mExceptionList = new LinkedHashSet<Throwable>();
  }


  protected boolean _receiveException(Throwable exception)
  {
    try
    {
      return handleException(exception);
    }
    catch(Throwable t)
    {
      mExceptionList.add(t);
    }

    return true;
  }

  protected List<Throwable> _getExceptionList()
  {
    return new ArrayList<Throwable>(mExceptionList);
  }

  /**
   * Rethrows the last stored throwable only if it is an OperationBlockingError; any other type is
   * dropped and the method returns normally, even if earlier blocking errors are stored.
   */
  protected void _getLastException()
    throws OperationBlockingError
  {
    if (mExceptionList.size() > 0)
    {

      Throwable[] exceptiosArray = mExceptionList.toArray(new Throwable[mExceptionList.size()]);
      Throwable lastException = exceptiosArray[mExceptionList.size() - 1];
      try
      {
        throw lastException;
      }
      catch(OperationBlockingError exception)
      {
        throw exception;
      }
      catch(Throwable t)
      {
      }
    }
  }


  protected boolean _hasExceptions()
  {
    return !mExceptionList.isEmpty();
  }


  protected boolean handleException(Throwable exception)
    throws Throwable
  {
    try
    {
      throw exception;
    }
    catch(OperationBlockingError err)
    {
      ZELog.backup.err(Utils.exceptionToString(exception));
      mExceptionList.add(err);
      return false;
    }
  }
}
