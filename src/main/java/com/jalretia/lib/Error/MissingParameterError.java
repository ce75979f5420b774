/*
 * Signals MISSING_PARAMETER and names the absent parameter in detail 'parameter'.
 */
package com.jalretia.lib.Error;

public class MissingParameterError extends ZxError
{
  public MissingParameterError(String parameter)
  {
    super(ErrorCode.MISSING_PARAMETER);
    setDetail("parameter", parameter);
  }
}
