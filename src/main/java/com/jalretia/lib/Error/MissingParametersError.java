/*
 * InvalidPAPIRequest error carrying only the MISSING_PARAMETERS code, without naming which
 * parameters are missing.
 */
package com.jalretia.lib.Error;

public class MissingParametersError extends InvalidPAPIRequest
{
  public MissingParametersError()
  {
    super(ErrorCode.MISSING_PARAMETERS);
  }
}
