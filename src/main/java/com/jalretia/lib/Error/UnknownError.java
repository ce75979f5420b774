/*
 * Signals an error of unknown kind, using the UNKNOWN_ERROR code with no details.
 */
package com.jalretia.lib.Error;

public class UnknownError extends ZxError
{
  public UnknownError()
  {
    super(ErrorCode.UNKNOWN_ERROR);
  }
}
