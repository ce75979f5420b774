/*
 * Signals the wrong server, with either the WRONG_SERVER code or a code the caller passes in.
 */
package com.jalretia.lib.Error;

public class WrongServerError extends ZxError
{
  public WrongServerError()
  {
    super(ErrorCode.WRONG_SERVER);
  }

  public WrongServerError(ErrorCode errorCode)
  {
    super(errorCode);
  }
}
