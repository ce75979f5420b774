/*
 * Checked, and outside the InvalidAuthenticationException tree, so it has no encode method and is
 * not sent as JSON.
 */
package com.jalretia.mobile.v2.as.exceptions.authentication;

/**
 * The request carries no readable Authorization header.
 */
public class AuthenticationParsingException extends Exception
{
  public AuthenticationParsingException(String message)
  {
    super(message);
  }
}
