/*
 * Operation-stopped error tied to the given operation and tagged with the
 * POWERSTORE_OPERATION_STOPPED_ON_NE code.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class PowerstoreOperationStoppedOnNEError extends OperationStoppedError {
    public PowerstoreOperationStoppedOnNEError(ZEOperation operation) {
        super(operation, ErrorCode.POWERSTORE_OPERATION_STOPPED_ON_NE);
    }
}
