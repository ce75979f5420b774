/*
 * Operation-blocking error that records the error limit under the maxCount detail.
 */
package com.jalretia.lib.Error;

public class TooManyErrors extends OperationBlockingError {
    public TooManyErrors(int maxErrors) {
        super(ErrorCode.TOO_MANY_ERRORS);
        setDetail("maxCount", maxErrors);
    }
}
