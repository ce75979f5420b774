/*
 * Error for a missing handler, where the argument is stored under the name key rather than
 * details.
 */
package com.jalretia.lib.Error;

public class UnableToFindHandlerError extends ZxError
{
  public UnableToFindHandlerError(String details)
  {
    super(ErrorCode.UNABLE_TO_FIND_HANDLER);
    setDetail("name", details);
  }
}
