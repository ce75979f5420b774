/*
 * Checked exception outside the SerializableException tree, so it cannot be encoded as JSON.
 */
package com.jalretia.mobile.v2.as.exceptions.authentication;

/**
 * Authentication of a mobile request could not be carried out.
 */
public class MobileAuthenticationException extends Exception
{
  public MobileAuthenticationException(String message)
  {
    super(message);
  }
}
