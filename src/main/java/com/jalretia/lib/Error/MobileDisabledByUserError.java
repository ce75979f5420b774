/*
 * An error with no details, carrying only the MOBILE_DISABLED_BY_USER code.
 */
package com.jalretia.lib.Error;

public class MobileDisabledByUserError extends ZxError
{
  public MobileDisabledByUserError()
  {
    super(ErrorCode.MOBILE_DISABLED_BY_USER);
  }
}
