/*
 * Error for a COS that could not be found, carrying its name.
 */
package com.jalretia.lib.Error;

public class UnableToFindCOSError extends ZxError
{
  public UnableToFindCOSError(String name)
  {
    super(ErrorCode.UNABLE_TO_FIND_COS);
    setDetail("name", name);
  }
}
