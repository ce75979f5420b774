/*
 * Operation-blocking error for a failed account restore, bound to the operation and naming the
 * account as a detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class RestoringAccountError extends OperationBlockingError {
    public RestoringAccountError(ZEOperation op, String account) {
        super(op, ErrorCode.RESTORING_ACCOUNT_EXCEPTION);
        setDetail("account",account);
    }
}
