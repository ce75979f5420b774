/*
 * Operation-blocking error bound to the operation whose item creation failed, carrying no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToCreateItemError extends OperationBlockingError {
    public UnableToCreateItemError(ZEOperation op) {
        super(op,ErrorCode.UNABLE_TO_CREATE_ITEM);
    }
}
