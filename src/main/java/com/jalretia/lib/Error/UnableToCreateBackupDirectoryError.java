/*
 * Operation-critical error for a backup directory that could not be created, bound to the
 * operation and recording the path.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToCreateBackupDirectoryError extends OperationCriticalError {
    public UnableToCreateBackupDirectoryError(ZEOperation op, String path) {
        super(op, ErrorCode.UNABLE_TO_CREATE_BACKUP_DIRECTORY);
        setDetail("path",path);
    }
}
