/*
 * Invalid property value error for PATH_DOES_NOT_EXISTS_AND_CANNOT_BE_CREATED that records the
 * path and sets the severity to ERROR after construction.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class PathDoesNotExistsAndCannotCreateError extends InvalidValueForPropertyError
{
  public PathDoesNotExistsAndCannotCreateError(String path)
  {
    super(ErrorCode.PATH_DOES_NOT_EXISTS_AND_CANNOT_BE_CREATED);
    setDetail("path", path);
    setSeverity(SeverityLevel.ERROR);
  }
}
