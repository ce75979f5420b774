/*
 * Error with the UNABLE_TO_FIND_OPERATION code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToFindOperationError extends ZxError
{
  public UnableToFindOperationError()
  {
    super(ErrorCode.UNABLE_TO_FIND_OPERATION);
  }
}
