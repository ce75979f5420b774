/*
 * CRITICAL license error for LICENSE_NOT_LONGER_VALID that records the affected order ID as a
 * detail.
 */
package com.jalretia.lib.Error;

public class LicenseNotLongerValidError extends LicenseError
{
  public LicenseNotLongerValidError(long orderID)
  {
    super(ErrorCode.LICENSE_NOT_LONGER_VALID);
    setDetail("orderID", orderID);
  }
}
