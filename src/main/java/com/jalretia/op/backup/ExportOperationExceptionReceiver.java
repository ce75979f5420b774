/*
 * Gathers errors raised during an export in insertion order, passing each through three handlers:
 * blocking errors, trivial IO errors up to a threshold, and missing items. _getLastException looks
 * only at the newest stored error and rethrows it only when it is a blocking error or a missing
 * domain.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.ExceptionsHandlersAggregator;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindDomainError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MailboxManager;

public class ExportOperationExceptionReceiver extends AbstractBackupStoreExceptionReceiver
{
  /**
   * LinkedHashSet keeps insertion order so the last element is the newest, and stores equal
   * throwables once.
   */
  private final    Set<Throwable>                        mExceptionList                = new LinkedHashSet<Throwable>();
  private final    ExceptionsHandlersAggregator               mExceptionReceiverAggregator;
  private final    MaxTrivialIOHandlerExceptionHandler   mMaxTrivialIOHandlerExceptionHandler;

  public ExportOperationExceptionReceiver(@NotNull MailboxManager mailboxManager, @NotNull ScanStatistics statistics)
  {
    BackupStoreExceptionHandler       operationBlockingErrorHandler = new OperationBlockingErrorHandler();
    // Kept in a field so setReadErrorThreshold can change the threshold that starts at 100.
    mMaxTrivialIOHandlerExceptionHandler = new MaxTrivialIOHandlerExceptionHandler(100, statistics);
    BackupStoreExceptionHandler       noSuchBlobExceptionHandler    = new ZimbraItemNotFoundExceptionHandler(mailboxManager, statistics);
    mExceptionReceiverAggregator = new ExceptionsHandlersAggregator(operationBlockingErrorHandler, mMaxTrivialIOHandlerExceptionHandler, noSuchBlobExceptionHandler);
  }

  @Override
  protected boolean _receiveException(Throwable exception)
  {
    // The aggregator decides whether the error is added to mExceptionList; its answer is returned
    // as is.
    return mExceptionReceiverAggregator.handleException(exception, mExceptionList);
  }

  @Override
  protected List<Throwable> _getExceptionList()
  {
    // Returns a copy, so callers cannot change the stored set.
    return new ArrayList<Throwable>(mExceptionList);
  }

  @Override
  protected void _getLastException()
      throws OperationBlockingError
  {
    final int arraySize = 1;

    if (mExceptionList.size() > 0)
    {
      // A set has no index, so it is copied to an array to reach the last element; with three
      // errors stored, index 2 is taken.
      Throwable[] exceptiosArray = mExceptionList.toArray(new Throwable[mExceptionList.size()]);
      Throwable   lastException  = exceptiosArray[mExceptionList.size() - arraySize];
      try
      {
        // Throwing and catching dispatches on the error's type; any type other than the two below
        // is swallowed and stays in the set.
        throw lastException;
      }
      catch (UnableToFindDomainError exception)
      {
        // A missing domain becomes a blocking error carrying the domain name as detail.
        OperationBlockingError opError = new OperationBlockingError(ErrorCode.UNABLE_TO_FIND_DOMAIN);
        opError.setDetail("domain", Collections.singletonList(exception.getDomain()));
        throw opError;
      }
      catch (OperationBlockingError exception)
      {
        throw exception;
      }
      catch (Throwable e)
      {
      }
    }
  }

  @Override
  protected boolean _hasExceptions()
  {
    return !mExceptionList.isEmpty();
  }

  public void setReadErrorThreshold(Integer readErrorThreshold)
  {
    mMaxTrivialIOHandlerExceptionHandler.setReadErrorThreshold(readErrorThreshold);
  }

}
