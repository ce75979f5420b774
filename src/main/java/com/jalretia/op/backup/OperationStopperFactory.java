/*
 * Creates a new GenericOperationStopper for the given operation id on every call.
 */
package com.jalretia.op.backup;

import com.jalretia.op.GenericOperationStopper;
import com.jalretia.op.OperationId;

public class OperationStopperFactory
{
  public GenericOperationStopper createOperationStopper( OperationId operationId )
  {
    return new GenericOperationStopper( operationId );
  }
}
