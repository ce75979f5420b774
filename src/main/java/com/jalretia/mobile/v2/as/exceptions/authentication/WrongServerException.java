/*
 * A subclass of InvalidAuthenticationException, so it can be encoded and sent as JSON.
 */
package com.jalretia.mobile.v2.as.exceptions.authentication;

/**
 * The account is not served by this server.
 */
public class WrongServerException extends InvalidAuthenticationException
{
  public WrongServerException(String message)
  {
    super(message);
  }
}
