/*
 * Operation-blocking error for a failed server layout restore, where one constructor binds it to
 * an operation and the other leaves it unbound.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class RestoringServerLayoutError extends OperationBlockingError {
    public RestoringServerLayoutError() {
        super(ErrorCode.ERROR_RESTORING_SERVER_LAYOUT);
    }

    public RestoringServerLayoutError(ZEOperation mOp) {
        super(mOp, ErrorCode.ERROR_RESTORING_SERVER_LAYOUT);
    }
}
