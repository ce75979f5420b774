/*
 * Invalid-property error for an unreadable path, with severity set to ERROR after the base
 * constructor runs and no path recorded.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class UnableToCompleteOperationPathMustBeRadableError extends  InvalidValueForPropertyError {
    public UnableToCompleteOperationPathMustBeRadableError() {
        super(ErrorCode.UNABLE_TO_COMPLETE_OPERATION_PATH_MUST_BE_READABLE);
        setSeverity(SeverityLevel.ERROR);
    }
}
