/*
 * As an InvalidAuthenticationException, it keeps its message and can be encoded as JSON with its
 * class.
 */
package com.jalretia.mobile.v2.as.exceptions.authentication;

/**
 * The device is suspended for the account.
 */
public class DeviceSuspendedAuthenticationException extends InvalidAuthenticationException
{
  public DeviceSuspendedAuthenticationException(String message)
  {
    super(message);
  }
}
