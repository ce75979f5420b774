/*
 * License error for an unreadable license file, with severity set to CRITICAL after construction.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class UnableToReadLicenseFileError extends LicenseError
{
  public UnableToReadLicenseFileError()
  {
    super(ErrorCode.UNABLE_TO_READ_LICENSE_FILE);
    setSeverity(SeverityLevel.CRITICAL);
  }
}
