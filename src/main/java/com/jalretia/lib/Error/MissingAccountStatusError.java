/*
 * Mobile authentication error with MISSING_ACCOUNT_STATUS, so it reports HTTP status 401.
 */
package com.jalretia.lib.Error;

public class MissingAccountStatusError extends MobileAuthenticationError
{
  public MissingAccountStatusError()
  {
    super(ErrorCode.MISSING_ACCOUNT_STATUS);
  }
}
