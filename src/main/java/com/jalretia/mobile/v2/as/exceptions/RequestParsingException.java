/*
 * Checked exception without a message that every caller must catch or declare.
 */
package com.jalretia.mobile.v2.as.exceptions;

/**
 * The HTTP request could not be read (query string or headers).
 */
public class RequestParsingException extends Exception
{
  public RequestParsingException()
  {
    super();
  }
}
