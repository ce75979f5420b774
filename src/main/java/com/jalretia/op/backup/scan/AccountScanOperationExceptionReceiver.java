/*
 * Collects the errors raised during a scan and decides which ones stop the operation. Each
 * incoming throwable is passed to an aggregator of four handlers, together with the set of errors
 * kept so far. After the visit, the operation asks for the last error, and only an
 * OperationBlockingError found in the last slot is rethrown. The trivial I/O handler is kept as a
 * field so its read-error threshold can be changed after construction.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.BlobNotFoundErrorHandler;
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

public class AccountScanOperationExceptionReceiver extends AbstractBackupStoreExceptionReceiver
{
  /**
   * A LinkedHashSet keeps insertion order, which _getLastException depends on, and stores an equal
   * throwable only once.
   */
  private final Set<Throwable>                            mExceptionList                     = new LinkedHashSet<>();
  private final ExceptionsHandlersAggregator mExceptionReceiverAggregator;
  private final MaxTrivialIOHandlerExceptionHandler mMaxTrivialIOHandlerExceptionHandler;


  /**
   * The trivial-I/O handler and the item-not-found handler each get their own new ScanStatistics,
   * so their counts are not the ScanStatistics shown by the owning operation.
   */
  public AccountScanOperationExceptionReceiver(
    MailboxManager mailboxManager,
    BackupStoreAccessor accessor)
  {
    BlobNotFoundErrorHandler blobNotFoundErrorHandler =
      new BlobNotFoundErrorHandler(mailboxManager, accessor);

    OperationBlockingErrorHandler operationBlockingErrorHandler = new OperationBlockingErrorHandler();
    mMaxTrivialIOHandlerExceptionHandler = new MaxTrivialIOHandlerExceptionHandler(
      AccountScanOperation.DEFAULT_MAX_TRIVIAL_ALLOWED,
      new ScanStatistics()
    );

    BackupStoreExceptionHandler zimbraItemNotFoundExceptionHandler =
      new ZimbraItemNotFoundExceptionHandler(
        mailboxManager,
        new ScanStatistics());

    mExceptionReceiverAggregator = new ExceptionsHandlersAggregator(
      blobNotFoundErrorHandler,
      operationBlockingErrorHandler,
      mMaxTrivialIOHandlerExceptionHandler,
      zimbraItemNotFoundExceptionHandler
    );
  }

  @Override
  protected boolean _receiveException(Throwable throwable)
  {
    // The aggregator receives the live set, so any error it adds there becomes visible to the
    // list, last-error and has-exceptions methods.
    return mExceptionReceiverAggregator.handleException(throwable, mExceptionList);
  }

  @Override
  protected List<Throwable> _getExceptionList()
  {
    // Returns a copy, so callers that change the list do not change the receiver's state.
    return new ArrayList<>(mExceptionList);
  }

  @Override
  protected void _getLastException() throws OperationBlockingError {
    // Only the most recently added error is inspected. If A is an IOException and B an
    // OperationBlockingError, the order A then B throws B, while the order B then A throws
    // nothing.
    if (mExceptionList.size() > 0)
    {
      Throwable[] throwables = mExceptionList.toArray(new Throwable[mExceptionList.size()]);
      Throwable throwable = throwables[mExceptionList.size() - 1];
      try {
        // Rethrowing is how the method dispatches on the error's runtime type; every non-blocking
        // type falls into the second catch and is dropped.
        throw throwable;
      }
      catch (OperationBlockingError t)
      {
        throw t;
      }
      catch (Throwable t) {
        // only blocking errors are propagated
      }
    }
  }

  @Override
  protected boolean _hasExceptions()
  {
    return !mExceptionList.isEmpty();
  }

  /**
   * Changes the limit on the handler that was built with DEFAULT_MAX_TRIVIAL_ALLOWED; it affects
   * only errors received after the call.
   */
  public void setReadErrorThreshold(int readErrorThreshold)
  {
    mMaxTrivialIOHandlerExceptionHandler.setReadErrorThreshold(readErrorThreshold);
  }
}
