/*
 * Callback through which an operation asks its manager to stop or remove it.
 */
package com.jalretia.op;

public interface OperationManagerInternalAccessor {
  void stopOrRemoveOperation(StatefulOperationImpl operation);
}
