/*
 * Deprecated blocking error for an operation, built by wrapping a plain description in a
 * GenericError.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.op.ZEOperation;

@Deprecated
public class ZEDeferOperation extends OperationBlockingError {
    public ZEDeferOperation(ZEOperation op, String desc) {
        super(op, new GenericError(desc));
    }
}
