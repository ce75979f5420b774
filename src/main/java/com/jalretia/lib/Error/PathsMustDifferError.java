/*
 * Invalid property value error for PATHS_MUST_DIFFER, set to ERROR severity, with no paths
 * recorded.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class PathsMustDifferError extends InvalidValueForPropertyError
{
  public PathsMustDifferError()
  {
    super(ErrorCode.PATHS_MUST_DIFFER);
    setSeverity(SeverityLevel.ERROR);
  }
}
