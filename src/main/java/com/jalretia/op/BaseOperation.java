/*
 * Stores the OperationInfo passed at construction and returns it from getOperationInfo, leaving
 * every other Operation method to subclasses.
 */
package com.jalretia.op;

import org.jetbrains.annotations.NotNull;

public abstract class BaseOperation implements Operation {
  private final OperationInfo mOperationInfo;

  public BaseOperation(OperationInfo operationInfo) {
    mOperationInfo = operationInfo;
  }

  @Override
  @NotNull
  public OperationInfo getOperationInfo() {
    return mOperationInfo;
  }
}
