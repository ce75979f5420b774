/*
 * Routes each exception raised during a scan to an ExceptionsHandlersAggregator, which is given
 * the receiver's own ordered set so it can record the exception there. The recorded set backs the
 * list, emptiness and last-exception queries. The last-exception query is the only place where the
 * destination accessor is touched again. The handler for trivial I/O errors is kept as a field so
 * its read-error threshold can still be changed after construction.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.BlobNotFoundErrorHandler;
import com.jalretia.backup.v2.ExceptionsHandlersAggregator;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.op.backup.JSONExceptionHandlerTryToFixBackupFile;
import com.jalretia.op.backup.MaxTrivialIOHandlerExceptionHandler;
import com.jalretia.op.backup.OperationBlockingErrorHandler;
import com.jalretia.op.backup.ZimbraItemNotFoundExceptionHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.MailboxManager;

/**
 * Collects the exceptions received during a scan through a chain of handlers.
 * <p/>
 * When the last collected exception is an OperationBlockingError, the scan statistics are written
 * with its message (unless they were created from scratch) and the error is rethrown.
 */
public class ScanOperationExceptionReceiver extends AbstractBackupStoreExceptionReceiver {

  private final SmartScanOperationStoreAccessorWrapper mDestinationAccessor;
  /**
   * Insertion order is kept, so the last element is the most recently recorded exception, which
   * _getLastException depends on. Throwable does not override equals, so the same exception object
   * added twice is stored once, at its first position.
   */
  private final Set<Throwable>                         mExceptionList;

  /**
   * Kept beyond the constructor only so setReadErrorThreshold can reach this handler; the other
   * handlers live only inside the aggregator.
   */
  private final MaxTrivialIOHandlerExceptionHandler mMaxTrivialIOHandlerExceptionHandler;
  private final ExceptionsHandlersAggregator mExceptionReceiverAggregator;

  public ScanOperationExceptionReceiver(
      SmartScanOperationStoreAccessorWrapper destinationAccessor,
      ScanStatistics scanStatistics,
      MailboxManager mailboxManager,
      JSONExceptionHandlerTryToFixBackupFile jsonExceptionHandler) {
    this.mDestinationAccessor = destinationAccessor;
    mExceptionList = new LinkedHashSet<Throwable>();

    OperationBlockingErrorHandler operationBlockingErrorHandler = new OperationBlockingErrorHandler();
    // Starts from SmartScanOperation.DEFAULT_MAX_TRIVIAL_ALLOWED and shares the same
    // ScanStatistics instance that the item-not-found handler also receives.
    mMaxTrivialIOHandlerExceptionHandler = new MaxTrivialIOHandlerExceptionHandler(SmartScanOperation.DEFAULT_MAX_TRIVIAL_ALLOWED, scanStatistics);
    BackupStoreExceptionHandler zimbraItemNotFoundExceptionHandler = new ZimbraItemNotFoundExceptionHandler(mailboxManager, scanStatistics);
    BlobNotFoundErrorHandler blobNotFoundErrorHandler = new BlobNotFoundErrorHandler(mailboxManager, mDestinationAccessor);
    CannotRenameFileErrorHandler cannotRenameFileError = new CannotRenameFileErrorHandler();

    mExceptionReceiverAggregator = new ExceptionsHandlersAggregator(
        blobNotFoundErrorHandler,
        operationBlockingErrorHandler,
        mMaxTrivialIOHandlerExceptionHandler,
        zimbraItemNotFoundExceptionHandler,
        jsonExceptionHandler,
        cannotRenameFileError
    );
  }

  @Override
  protected boolean _receiveException(Throwable exception) {
    // The aggregator gets the live set and decides both whether to add the exception and the
    // boolean returned to the caller.
    return mExceptionReceiverAggregator.handleException(exception, mExceptionList);
  }

  @Override
  protected List<Throwable> _getExceptionList() {
    // Returns a copy in insertion order, so callers cannot change the recorded set through it.
    return new ArrayList<Throwable>(mExceptionList);
  }

  @Override
  protected void _getLastException() throws OperationBlockingError {
    if (mExceptionList.size() > 0) {
      // A Set has no index access, so it is copied to an array; index size-1 is the newest entry,
      // e.g. with A, B, C recorded it picks C at index 2.
      Throwable[] exceptiosArray = mExceptionList.toArray(new Throwable[mExceptionList.size()]);
      Throwable lastException = exceptiosArray[mExceptionList.size() - 1];
      try {
        // Throwing and catching is used as a type switch on the last exception.
        throw lastException;
      } catch (OperationBlockingError exception) {
        // Statistics are read again from the store rather than taken from memory, and are written
        // with the error message only when that stored copy was not created from scratch.
        if (!mDestinationAccessor.readScanStatistics().isCreatedFromScratch()) {
          mDestinationAccessor.writeScanStatistics(lastException.getMessage());
        }
        throw exception;
      } catch (Throwable e) {
        // Only an OperationBlockingError is rethrown; any other last exception is ignored here.
      }
    }
  }

  @Override
  protected boolean _hasExceptions() {
    return !mExceptionList.isEmpty();
  }

  /**
   * Affects only exceptions handled after the call, since it changes the handler's threshold in
   * place.
   */
  public void setReadErrorThreshold(int readErrorThreshold){
    mMaxTrivialIOHandlerExceptionHandler.setReadErrorThreshold(readErrorThreshold);
  }
}
