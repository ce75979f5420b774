/*
 * Collects the exceptions reported during a purge into an insertion-ordered set, and the
 * aggregated handlers decide what gets stored. When polled, it rethrows only the most recently
 * added exception. A blocking error is rethrown unchanged, while anything else is logged and then
 * wrapped as a blocking error unless continue-after-exception is set.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.backup.v2.ExceptionsHandlersAggregator;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Utils;

public class PurgeOperationExceptionReceiver
  extends AbstractBackupStoreExceptionReceiver
{
  @Override
  protected boolean _receiveException(Throwable exception)
  {
    // The aggregator gets the shared set together with the exception, and its boolean result is
    // returned as is.
    return mExceptionReceiverAggregator.handleException(exception, mExceptionList);
  }

  @Override
  protected List<Throwable> _getExceptionList()
  {
    // Returns a copy so callers cannot change the stored set.
    return new ArrayList<Throwable>(mExceptionList);
  }

  @Override
  protected void _getLastException()
    throws OperationBlockingError
  {
    if (mExceptionList.size() > 0)
    {
      Throwable[] exceptiosArray = mExceptionList.toArray(new Throwable[mExceptionList.size()]);
      // LinkedHashSet keeps insertion order, so the final array element is the most recently added
      // distinct exception; a repeated object keeps its first position.
      Throwable lastException = exceptiosArray[mExceptionList.size() - 1];
      try
      {
        // Rethrowing the stored throwable lets the catch clauses sort it by type.
        throw lastException;
      }
      catch (OperationBlockingError exception)
      {
        throw exception;
      }
      catch (Throwable exception)
      {
        ZELog.backup.warn(Utils.exceptionToString(exception));
        if (!mContinueAfterException)
        {
          throw new OperationBlockingError(exception);
        }
      }
    }
  }

  @Override
  protected boolean _hasExceptions()
  {
    return !mExceptionList.isEmpty();
  }

  public void setContinueAfterException(boolean continueAfterException)
  {
    mContinueAfterException = continueAfterException;
    mJsonExceptionHandler.setContinueAfterException(continueAfterException);
  }

  public PurgeOperationExceptionReceiver(OperationBlockingErrorHandler operationBlockingErrorHandler,
                                         JSONExceptionHandler jsonExceptionHandler)
  {
    mJsonExceptionHandler = jsonExceptionHandler;
    mExceptionList = new LinkedHashSet<Throwable>();
    mExceptionReceiverAggregator = new ExceptionsHandlersAggregator(operationBlockingErrorHandler, mJsonExceptionHandler);
  }

  private final ExceptionsHandlersAggregator mExceptionReceiverAggregator;
  private final Set<Throwable> mExceptionList;
  private final JSONExceptionHandler mJsonExceptionHandler;
  /**
   * False by default, so any non-blocking exception halts the purge at the next poll.
   */
  private boolean mContinueAfterException = false;
}
