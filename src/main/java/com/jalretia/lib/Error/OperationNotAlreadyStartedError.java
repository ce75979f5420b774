/*
 * An error with no details, carrying only the OPERATION_NOT_ALREADY_STARTED code.
 */
package com.jalretia.lib.Error;

public class OperationNotAlreadyStartedError extends ZxError
{
  public OperationNotAlreadyStartedError()
  {
    super(ErrorCode.OPERATION_NOT_ALREADY_STARTED);
  }
}
