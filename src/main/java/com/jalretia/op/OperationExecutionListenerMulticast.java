/*
 * Forwards each lifecycle event to a fixed list of listeners, in the order they were given to the
 * constructor. With no listeners, every event does nothing. An exception from one listener stops
 * delivery to the later ones and reaches the caller.
 */
package com.jalretia.op;

import java.util.Arrays;
import java.util.Collection;

public class OperationExecutionListenerMulticast implements OperationExecutionListener {
  private final Collection<OperationExecutionListener> mListeners;

  public OperationExecutionListenerMulticast(OperationExecutionListener ... listeners) {
    // Arrays.asList wraps the varargs array without copying it, so the list has a fixed size; if a
    // caller passes an explicit array, later changes to it show through.
    mListeners = Arrays.asList(listeners);
  }

  @Override
  public void operationStarted(StatefulOperation operation) {
    for (OperationExecutionListener operationExecutionListener : mListeners) {
      operationExecutionListener.operationStarted(operation);
    }
  }

  @Override
  public void operationCompleted(StatefulOperation operation) {
    for (OperationExecutionListener operationExecutionListener : mListeners) {
      operationExecutionListener.operationCompleted(operation);
    }
  }

  @Override
  public void operationException(StatefulOperation operation, Throwable throwable) {
    for (OperationExecutionListener operationExecutionListener : mListeners) {
      operationExecutionListener.operationException(operation, throwable);
    }
  }

  @Override
  public void operationStopped(StatefulOperation operation) {
    for (OperationExecutionListener operationExecutionListener : mListeners) {
      operationExecutionListener.operationStopped(operation);
    }
  }
}
