/*
 * Invalid-property-value error for an admin log path that is not a directory; it records the path
 * and raises the severity to ERROR.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class InvalidAdminLogPathIsNotDirectoryError extends InvalidValueForPropertyError {
  public InvalidAdminLogPathIsNotDirectoryError(String path) {
    super(ErrorCode.INVALID_ADMIN_LOG_PATH_IS_NOT_DIRECTORY);
    this.setDetail("path", path);
    this.setSeverity(SeverityLevel.ERROR);
  }
}
