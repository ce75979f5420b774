/*
 * Invalid-syntax error for MISSING_VALUE_FOR_PARAMETER that names the argument lacking a value in
 * detail 'argument'.
 */
package com.jalretia.lib.Error;

public class MissingValueForParameterError extends InvalidSyntaxError
{
  public MissingValueForParameterError(String argument)
  {
    super(ErrorCode.MISSING_VALUE_FOR_PARAMETER);
    setDetail("argument", argument);
  }
}
