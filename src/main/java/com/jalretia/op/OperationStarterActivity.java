/*
 * Runs one StatefulOperation on the current thread and reports its outcome to an
 * OperationExecutionListener. The thread is named after the operation and a frozen log context is
 * opened. Started is signalled before exec, and each outcome is then reported as completed,
 * stopped or an exception. The handler is told the operation terminated on every path, and a
 * deferred operation is then queued again.
 */
package com.jalretia.op;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ZEDeferOperation;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.ZELog;

import org.openzal.zal.Utils;

class OperationStarterActivity implements Runnable {
    private final OperationExecutionListener mOperationExecutionListener;
    private final OperationActivityHandler mOperationActivityHandler;
    private final StatefulOperation mOperation;

    public OperationStarterActivity(OperationExecutionListener operationExecutionListener, OperationActivityHandler operationActivityHandler, StatefulOperation operation) {
        mOperationExecutionListener = operationExecutionListener;
        mOperationActivityHandler = operationActivityHandler;
        mOperation = operation;
    }

    @Override
    public void run() {
        boolean operationWasDeferred = false;
        Thread.currentThread().setName(mOperation.getOperationInfo().getDescriptiveName());

        CurrentLogContext.begin().
            setOperation(mOperation).
            freeze();
        try {
            // Called before exec, so listeners such as the queue-time tracker see the start before
            // any work is done.
            this.mOperationExecutionListener.operationStarted(mOperation);
            mOperation.exec();

            this.mOperationExecutionListener.operationCompleted(mOperation);
        } catch (ZEDeferOperation deferOperationException) {
            // Recorded so the operation can be queued again after the finally block has run.
            operationWasDeferred = true;
            this.mOperationExecutionListener.operationException(mOperation, deferOperationException);
        } catch (StoppedByUserError operationStoppedError) {
            // A user stop is reported as stopped, not as an exception.
            this.mOperationExecutionListener.operationStopped(mOperation);
        } catch (OperationBlockingError operationBlockingError) {
            this.mOperationExecutionListener.operationException(mOperation, operationBlockingError);
        } catch (Throwable exception) {
            // Any other failure is logged at critical level before the listener is told.
            ZELog.core.crit(Utils.exceptionToString(exception));
            this.mOperationExecutionListener.operationException(mOperation, exception);
        } finally {
            // Runs on every path, including deferral, so the handler always learns the run ended
            // before any re-queue.
            mOperationActivityHandler.operationTerminated(mOperation);
            CurrentLogContext.end();

        }

        if (operationWasDeferred) {
            try {
                // Re-queued outside the try, after termination was reported and the log context
                // closed; if queueing is refused the message is only logged.
                mOperationActivityHandler.queueOperation(mOperation);
            } catch (UnableToQueueOperationError ex) {
                ZELog.core.info(ex.getMessage());
            }
        }
    }
}
