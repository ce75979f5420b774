/*
 * Wraps an unexpected exception in a ZxError, storing its toString text under "exception".
 */
package com.jalretia.lib.Error;

public class UnknownException extends ZxError
{
  /**
   * With no source exception, the detail is still set to an empty string, so the key is present on
   * every instance.
   */
  public UnknownException()
  {
    super(ErrorCode.UNKNOWN_EXCEPTION);

    setDetail("exception", "");
  }

  public UnknownException(Exception exception)
  {
    super(ErrorCode.UNKNOWN_EXCEPTION);

    setDetail("exception", exception.toString());
  }

  /**
   * Because toString is called on the argument, a null argument throws NullPointerException.
   */
  public UnknownException(Throwable t)
  {
    super(ErrorCode.UNKNOWN_EXCEPTION);

    setDetail("exception", t.toString());
  }
}
