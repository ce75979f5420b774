/*
 * Signals that no socket factory could be returned, using the UNABLE_TO_RETURN_SOCKET_FACTORY code
 * alone.
 */
package com.jalretia.lib.Error;

public class UnableToReturnSocketFactoryError extends ZxError
{

  public UnableToReturnSocketFactoryError()
  {
    super(ErrorCode.UNABLE_TO_RETURN_SOCKET_FACTORY);
  }
}
