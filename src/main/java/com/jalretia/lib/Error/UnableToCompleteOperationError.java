/*
 * Operation-blocking error that lists the collected error messages and repeats the operation's
 * UUID as the id detail, so operation must be non-null.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

import java.util.List;

public class UnableToCompleteOperationError extends OperationBlockingError {
    public UnableToCompleteOperationError(ZEOperation operation, List<String> errors) {
        super(operation,ErrorCode.UNABLE_TO_COMPLETE_OPERATION);
        setDetail("id",operation.getUUId().toString());
        setDetail("errors",errors);
    }
}
