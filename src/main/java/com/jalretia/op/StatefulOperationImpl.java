/*
 * Wraps an Operation with the runtime state the manager tracks: an atomically held OperationState,
 * start and queue times, and a Promise exposed as the exit-status future. Info, parameters,
 * feedback, stopper and notification calls go straight to the wrapped operation. exec runs it and
 * completes the promise with the matching exit status, and stopOrRemove hands this wrapper to the
 * manager accessor.
 */
package com.jalretia.op;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Promise;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import io.netty.util.concurrent.Future;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class StatefulOperationImpl implements StatefulOperation {

  private final Operation                               mOperation;
  private final OperationManagerInternalAccessor      mOperationManagerInternalAccessor;
  private final Promise<OperationExitStatus, RuntimeException> mPromise;
  private final AtomicReference<OperationState>         mOperationState;
  /**
   * Stays 0 until setStartedTime is called.
   */
  private       long                                    mStartedTime;
  private       long                                    mQueuedTime;

  public StatefulOperationImpl(Operation operation, OperationState operationState, long queuedTime, OperationManagerInternalAccessor operationManagerInternalAccessor) {
    this.mOperation = operation;
    this.mOperationManagerInternalAccessor = operationManagerInternalAccessor;
    this.mPromise = new Promise<>(RuntimeException.class);
    this.mOperationState = new AtomicReference<OperationState>(operationState);
    this.mStartedTime = 0;
    // Per the interface contract, 0 means the operation was not queued.
    this.mQueuedTime = queuedTime;
  }

  @Override
  public Future<OperationExitStatus> getExitStatusFuture() {
    return this.mPromise;
  }

  @Override
  public OperationState getOperationState() {
    return this.mOperationState.get();
  }

  public void setOperationState(OperationState operationState) {
    this.mOperationState.set(operationState);
  }

  /**
   * Completes the same promise that exec completes, for outcomes decided outside exec.
   */
  public void setOperationExitStatus(OperationExitStatus operationExitStatus) {
    this.mPromise.setSuccess(operationExitStatus);
  }

  @Override
  public void stopOrRemove() {
    this.mOperationManagerInternalAccessor.stopOrRemoveOperation(this);
  }

  @NotNull
  @Override
  public OperationInfo getOperationInfo() {
    return this.mOperation.getOperationInfo();
  }

  @NotNull
  @Override
  public Container exportParameters() {
    return this.mOperation.exportParameters();
  }

  @NotNull
  @Override
  public FeedbackProvider getFeedbackProvider() {
    return this.mOperation.getFeedbackProvider();
  }

  @Override
  public long getStartedTime() {
    return this.mStartedTime;
  }

  public void setStartedTime(long startedTime) {
    this.mStartedTime = startedTime;
  }

  @Override
  public long getQueuedTime() {
    return this.mQueuedTime;
  }

  public void setQueuedTime(long queuedTime) {
    this.mQueuedTime = queuedTime;
  }

  @Override
  public void exec() throws OperationBlockingError {
    // ok stays false on any throw, so the finally block reports Successful only when exec returned
    // normally.
    boolean ok = false;
    try {
      this.mOperation.exec();
      ok = true;
    } catch (StoppedByUserError ex) {
      // Each catch completes the promise before rethrowing, so waiters on the future see the
      // result while the caller still gets the exception: a user stop maps to Stopped, blocking
      // and runtime failures to Failed; other throwables propagate without completing the promise
      // here.
      this.mPromise.setSuccess(OperationExitStatus.Stopped);
      throw ex;
    } catch (OperationBlockingError ex) {
      this.mPromise.setSuccess(OperationExitStatus.Failed);
      throw ex;
    } catch (RuntimeException ex) {
      this.mPromise.setSuccess(OperationExitStatus.Failed);
      throw ex;
    } finally {
      if (ok) {
        this.mPromise.setSuccess(OperationExitStatus.Successful);
      }
    }
  }

  @NotNull
  @Override
  public OperationStopper getOperationStopper() {
    return this.mOperation.getOperationStopper();
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(final SeverityLevel severityLevel) {
    return this.mOperation.getNotificationBuilderFactory(severityLevel);
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean stats) {
    return mOperation.getNotificationForFeedbackBuilderFactory(stats);
  }

}
