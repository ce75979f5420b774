/*
 * Operation-blocking error with the UNABLE_TO_CLONE_BACKUP_STATE code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToCloneBackupStateError extends OperationBlockingError {
    public UnableToCloneBackupStateError() {
        super(ErrorCode.UNABLE_TO_CLONE_BACKUP_STATE);
    }
}
