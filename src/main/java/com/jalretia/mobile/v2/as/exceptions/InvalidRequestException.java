/*
 * Checked exception with no message, so callers must catch or declare it.
 */
package com.jalretia.mobile.v2.as.exceptions;

/**
 * The HTTP request lacks what an ActiveSync request needs (command, device, user).
 */
public class InvalidRequestException extends Exception
{
  public InvalidRequestException()
  {
    super();
  }
}
