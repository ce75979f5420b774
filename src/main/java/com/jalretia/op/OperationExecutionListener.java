/*
 * Callbacks for the lifecycle events of a StatefulOperation: start, normal completion, failure
 * with its throwable, and stop.
 */
package com.jalretia.op;

public interface OperationExecutionListener {
  void operationStarted(StatefulOperation operation);

  void operationCompleted(StatefulOperation operation);

  void operationException(StatefulOperation operation, Throwable throwable);

  void operationStopped(StatefulOperation operation);
}
