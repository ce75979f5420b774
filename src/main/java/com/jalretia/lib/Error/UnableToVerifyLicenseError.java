/*
 * Signals a license that could not be verified, as a license error with no details.
 */
package com.jalretia.lib.Error;

public class UnableToVerifyLicenseError extends LicenseError
{
  public UnableToVerifyLicenseError()
  {
    super(ErrorCode.UNABLE_TO_VERIFY_LICENSE);
  }
}
