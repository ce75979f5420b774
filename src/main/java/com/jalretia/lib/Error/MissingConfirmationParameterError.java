/*
 * Signals MISSING_CONFIRMATION_PARAMETER and records which parameter was absent as detail
 * 'parameter'.
 */
package com.jalretia.lib.Error;

public class MissingConfirmationParameterError extends ZxError
{
  public MissingConfirmationParameterError(String parameter)
  {
    super(ErrorCode.MISSING_CONFIRMATION_PARAMETER);
    setDetail("parameter", parameter);
  }
}
