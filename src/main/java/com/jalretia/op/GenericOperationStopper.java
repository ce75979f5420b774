/*
 * Records a stop request for one operation. The synchronized setter and getter let a flag set on
 * one thread be seen on another, and checkIfOperationIsStopping turns a pending request into a
 * StoppedByUserError carrying the operation id.
 */
package com.jalretia.op;

import com.jalretia.lib.Error.StoppedByUserError;

public class GenericOperationStopper implements OperationStopper {

  private final OperationId mOperationId;
  public boolean mStopRequested = false;

  public GenericOperationStopper(OperationId operationId) {
    mOperationId = operationId;
  }

  @Override
  synchronized public void stopOperation() {
    mStopRequested = true;
  }

  @Override
  synchronized public boolean isStopping() {
    return mStopRequested;
  }

  public void checkIfOperationIsStopping() throws StoppedByUserError {
    if(isStopping()){
      throw new StoppedByUserError(mOperationId);
    }
  }
}
