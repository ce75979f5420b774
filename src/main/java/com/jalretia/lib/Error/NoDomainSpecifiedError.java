/*
 * Mobile authentication error with NO_DOMAIN_SPECIFIED, which reports HTTP status 401.
 */
package com.jalretia.lib.Error;

public class NoDomainSpecifiedError extends MobileAuthenticationError
{

  public NoDomainSpecifiedError()
  {
    super(ErrorCode.NO_DOMAIN_SPECIFIED);
  }

}
