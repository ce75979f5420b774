/*
 * Invalid-syntax error carrying only the MANDATORY_PARAMETER_MISSING code, with no parameter name
 * attached.
 */
package com.jalretia.lib.Error;

public class MandatoryParametersMissingError extends InvalidSyntaxError
{
  public MandatoryParametersMissingError()
  {
    super(ErrorCode.MANDATORY_PARAMETER_MISSING);
  }
}
