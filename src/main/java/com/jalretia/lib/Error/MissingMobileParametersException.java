/*
 * An error with no details, carrying only the MISSING_MOBILE_PARAMETER code.
 */
package com.jalretia.lib.Error;

public class MissingMobileParametersException extends ZxError
{
  public MissingMobileParametersException()
  {
    super(ErrorCode.MISSING_MOBILE_PARAMETER);
  }
}
