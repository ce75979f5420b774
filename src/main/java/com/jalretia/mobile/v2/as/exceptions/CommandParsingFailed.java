/*
 * Unchecked and without a message, so it can leave parsing code without being declared.
 */
package com.jalretia.mobile.v2.as.exceptions;

/**
 * The request body is not a well-formed command: a required element is missing or a value is invalid.
 */
public class CommandParsingFailed extends RuntimeException
{
  public CommandParsingFailed()
  {
    super();
  }
}
