/*
 * Exception receiver for item scans. Each received exception goes to an aggregate of three
 * handlers, covering blocking errors, trivial I/O errors with a threshold of 100, and items not
 * found, together with the shared insertion-ordered set of collected exceptions. That set backs
 * the list, last-exception and has-exceptions queries.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.ExceptionsHandlersAggregator;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.op.backup.MaxTrivialIOHandlerExceptionHandler;
import com.jalretia.op.backup.OperationBlockingErrorHandler;
import com.jalretia.op.backup.ZimbraItemNotFoundExceptionHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.MailboxManager;

public class ItemScanOperationExceptionReceiver extends AbstractBackupStoreExceptionReceiver
{

  /**
   * A LinkedHashSet keeps arrival order, which _getLastException relies on, and holds each
   * distinct Throwable only once.
   */
  private final Set<Throwable>                                mExceptionList;
  private final ExceptionsHandlersAggregator                  mExceptionReceiverAggregator;
  private final MaxTrivialIOHandlerExceptionHandler           mMaxTrivialIOHandlerExceptionHandler;

  public ItemScanOperationExceptionReceiver(
      MailboxManager mailboxManager
  )
  {
    mExceptionList = new LinkedHashSet<>();
    OperationBlockingErrorHandler operationBlockingErrorHandler = new OperationBlockingErrorHandler();
    mMaxTrivialIOHandlerExceptionHandler = new MaxTrivialIOHandlerExceptionHandler(
        100,
        new ScanStatistics()
    );
    BackupStoreExceptionHandler noSuchBlobExceptionHandler = new ZimbraItemNotFoundExceptionHandler(
        mailboxManager,
        new ScanStatistics()
    );
    mExceptionReceiverAggregator = new ExceptionsHandlersAggregator(
        operationBlockingErrorHandler,
        mMaxTrivialIOHandlerExceptionHandler,
        noSuchBlobExceptionHandler
    );

  }

  @Override
  protected boolean _receiveException(Throwable exception)
  {
    // The result comes straight from the aggregator, which also decides whether the exception is
    // added to mExceptionList.
    return mExceptionReceiverAggregator.handleException(exception, mExceptionList);
  }

  @Override
  protected List<Throwable> _getExceptionList()
  {
    // Returns a copy so callers cannot change the collected set.
    return new ArrayList<>(mExceptionList);
  }

  @Override
  protected void _getLastException() throws OperationBlockingError
  {
    if(mExceptionList.size() > 0)
    {
      // The set is turned into an array to take the newest entry by insertion order. Rethrowing it
      // lets only an OperationBlockingError escape, while any other kind is swallowed; e.g. when
      // an IOException is last, the method returns normally.
      Throwable[] exceptionsArray = mExceptionList.toArray(new Throwable[mExceptionList.size()]);
      Throwable lastException = exceptionsArray[mExceptionList.size() - 1];
      try
      {
        throw lastException;
      }
      catch (OperationBlockingError exception)
      {
        throw exception;
      }
      catch (Throwable ignore)
      {
      }
    }
  }

  @Override
  protected boolean _hasExceptions()
  {
    return !mExceptionList.isEmpty();
  }

  public void setReadErrorThreshold(int readErrorThreshold)
  {
    // Replaces the threshold of 100 set in the constructor.
    mMaxTrivialIOHandlerExceptionHandler.setReadErrorThreshold(readErrorThreshold);
  }
}
