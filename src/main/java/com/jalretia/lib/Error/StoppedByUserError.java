/*
 * Operation-stopped error for a stop made by the user, which can be built either from the
 * operation itself or from its ID alone.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.OperationId;
import com.jalretia.op.ZEOperation;

public class StoppedByUserError extends OperationStoppedError {
    public StoppedByUserError(ZEOperation operation) {
        super(operation, ErrorCode.STOPPED_BY_USER);
    }

    public StoppedByUserError(OperationId operationUUID) {
        super(operationUUID,ErrorCode.STOPPED_BY_USER);
    }
}
