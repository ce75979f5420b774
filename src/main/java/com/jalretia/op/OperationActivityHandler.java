/*
 * Extends OperationManager with a callback taking a StatefulOperation that has terminated.
 */
package com.jalretia.op;

public interface OperationActivityHandler extends OperationManager {
  void operationTerminated(StatefulOperation operation);
}
