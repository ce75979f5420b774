/*
 * Base for license errors, built from an ErrorCode or from another error's code, and set to
 * CRITICAL severity either way.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class LicenseError extends ZxError
{
  /**
   * Only the code of the given error is passed on.
   */
  public LicenseError(ZxError err)
  {
    super(SeverityLevel.CRITICAL, err.getCode());
  }

  public LicenseError(ErrorCode err)
  {
    super(err);
    setSeverity(SeverityLevel.CRITICAL);
  }
}
