/*
 * Operation-blocking error that keeps only the cause's message as the error detail, not the cause
 * itself.
 */
package com.jalretia.lib.Error;

public class UnableToCheckCaseSensitiveError extends OperationBlockingError {
    public UnableToCheckCaseSensitiveError(Exception cause) {
        super(ErrorCode.UNABLE_TO_CHECK_CASE_SENSITIVE);
        setDetail("error", cause.getMessage());
    }
}
