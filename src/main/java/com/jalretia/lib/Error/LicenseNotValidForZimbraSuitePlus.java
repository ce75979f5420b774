/*
 * CRITICAL license error with its own license-validity code and no details.
 */
package com.jalretia.lib.Error;

public class LicenseNotValidForZimbraSuitePlus extends LicenseError
{
  public LicenseNotValidForZimbraSuitePlus()
  {
    super(ErrorCode.LICENSE_NOT_VALID_FOR_ZIMBRA_SUITE_PLUS);
  }
}
