/*
 * Invalid-property-value error for a non-empty directory, recording its path and raising the
 * severity to ERROR.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class DirectoryNotEmptyError extends InvalidValueForPropertyError {
  public DirectoryNotEmptyError(String path) {
    super(ErrorCode.DIRECTORY_NOT_EMPTY);
    setDetail("directory", path);
    setSeverity(SeverityLevel.ERROR);
  }
}
