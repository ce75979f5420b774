/*
 * Common parent of the authentication refusals; as a SerializableException, each of its subclasses
 * encodes to JSON with its class and message.
 */
package com.jalretia.mobile.v2.as.exceptions.authentication;

import com.jalretia.mobile.v2.as.exceptions.SerializableException;

/**
 * The request's credentials or account do not allow ActiveSync access (answered with 401 or 403).
 */
public class InvalidAuthenticationException extends SerializableException
{
  public InvalidAuthenticationException(String message)
  {
    super(message);
  }
}
