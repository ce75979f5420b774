/*
 * Error raised with the RETENTION_OUT_OF_RANGE code and no details attached.
 */
package com.jalretia.lib.Error;

public class RetentionOutOfRangeError extends ZxError {
    public RetentionOutOfRangeError() {
        super(ErrorCode.RETENTION_OUT_OF_RANGE);
    }
}
