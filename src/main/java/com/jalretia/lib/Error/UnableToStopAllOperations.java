/*
 * Signals operations that could not all be stopped, as a blocking error with no single operation
 * attached.
 */
package com.jalretia.lib.Error;

public class UnableToStopAllOperations extends OperationBlockingError
{

  public UnableToStopAllOperations(String operations)
  {
    super(ErrorCode.UNABLE_TO_STOP_ALL_OPERATIONS);
    setDetail("operations",operations);
  }
}
