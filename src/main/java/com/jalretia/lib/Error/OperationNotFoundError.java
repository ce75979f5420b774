/*
 * An error with no details, carrying only the OPERATION_NOT_FOUND code.
 */
package com.jalretia.lib.Error;

public class OperationNotFoundError extends ZxError
{
  public OperationNotFoundError()
  {
    super(ErrorCode.OPERATION_NOT_FOUND);
  }
}
