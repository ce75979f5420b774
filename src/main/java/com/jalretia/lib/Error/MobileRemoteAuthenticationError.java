/*
 * Mobile authentication error (HTTP 401) for REMOTE_AUTHENTICATION_FAILED that records the account
 * as detail 'account'.
 */
package com.jalretia.lib.Error;

public class MobileRemoteAuthenticationError extends MobileAuthenticationError
{

  public MobileRemoteAuthenticationError(String account)
  {
    super(ErrorCode.REMOTE_AUTHENTICATION_FAILED);
    setDetail("account", account);
  }

}
