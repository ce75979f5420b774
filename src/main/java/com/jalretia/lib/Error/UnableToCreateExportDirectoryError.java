/*
 * Operation-critical error for an export directory that could not be created, bound to the
 * operation and recording the path.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToCreateExportDirectoryError  extends OperationCriticalError {
    public UnableToCreateExportDirectoryError(ZEOperation op,  String path) {
        super(op, ErrorCode.UNABLE_TO_CREATE_EXPORT_DIRECTORY);
        setDetail("path",path);
    }
}
