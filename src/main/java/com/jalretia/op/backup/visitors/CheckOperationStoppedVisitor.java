/*
 * On every visited entry, asks the operation stopper whether the operation is stopping, ignoring
 * the entry itself. Whatever the stopper throws propagates out of _visit to the caller.
 */
package com.jalretia.op.backup.visitors;

import com.jalretia.backup.v2.AbstractAsyncVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.op.GenericOperationStopper;

import org.jetbrains.annotations.NotNull;

public class CheckOperationStoppedVisitor<T> extends AbstractAsyncVisitor<T>
{
  private final GenericOperationStopper mOperationStopper;

  public CheckOperationStoppedVisitor(GenericOperationStopper operationStopper)
  {
    mOperationStopper = operationStopper;
  }

  @Override
  public void _visit(@NotNull T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception {
    mOperationStopper.checkIfOperationIsStopping();
  }
}
