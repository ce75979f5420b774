/*
 * Signals a type that was not recognized, as a syntax error carrying it under "type".
 */
package com.jalretia.lib.Error;

public class UnknownTypeError extends InvalidSyntaxError
{
  public UnknownTypeError(String type)
  {
    super(ErrorCode.UNKNOWN_TYPE_ERROR);
    setDetail("type", type);
  }
}
