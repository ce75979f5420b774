/*
 * Mobile authentication error with NO_AUTH_PROVIDED, which reports HTTP status 401.
 */
package com.jalretia.lib.Error;

public class NoAuthProvidedError extends MobileAuthenticationError
{

  public NoAuthProvidedError()
  {
    super(ErrorCode.NO_AUTH_PROVIDED);
  }

}
