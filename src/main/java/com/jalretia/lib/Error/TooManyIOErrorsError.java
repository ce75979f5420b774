/*
 * Operation-blocking error for repeated I/O failures, storing the count as maxCount together with
 * the text of the last error.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class TooManyIOErrorsError extends OperationBlockingError {
    public TooManyIOErrorsError(ZEOperation mOp, int count, String lastError) {
        super(mOp, ErrorCode.TOO_MANY_IO_ERRORS);
        setDetail("maxCount", count);
        setDetail("lastError",lastError);
    }

    /**
     * Records the same details as the constructor above but is not bound to any operation.
     */
    public TooManyIOErrorsError(int count, String lastError) {
        super(ErrorCode.TOO_MANY_IO_ERRORS);
        setDetail("maxCount", count);
        setDetail("lastError",lastError);
    }
}
