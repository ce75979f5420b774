/*
 * Operation-blocking error for a failed server layout save, built either with or without the
 * operation it blocks.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class SavingServerLayoutError extends OperationBlockingError {
    public SavingServerLayoutError() {
        super(ErrorCode.ERROR_SAVING_SERVER_LAYOUT);
    }

    public SavingServerLayoutError(ZEOperation mOp) {
        super(mOp,ErrorCode.ERROR_SAVING_SERVER_LAYOUT);
    }
}
