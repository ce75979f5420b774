/*
 * Invalid-property error for an inaccessible directory that stores the path and sets the severity
 * to ERROR after the base constructor runs.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class UnableToAccessDirectoryError extends InvalidValueForPropertyError {
    public UnableToAccessDirectoryError(String path) {
        super(ErrorCode.UNABLE_TO_ACCESS_DIRECTORY);
        setDetail("directory",path);
        setSeverity(SeverityLevel.ERROR);
    }
}
