/*
 * Operation-blocking error for a directory that could not be created, where both constructors
 * record the path and only the second binds an operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToCreateDirectoryError extends OperationBlockingError  {
    public UnableToCreateDirectoryError(String path) {
        super(ErrorCode.UNABLE_TO_CREATE_DIRECTORY);
        setDetail("path",path);
    }

    public UnableToCreateDirectoryError(ZEOperation mOp, String s) {
        super(mOp,ErrorCode.UNABLE_TO_CREATE_DIRECTORY);
        setDetail("path",s);
    }
}
