/*
 * Operation-blocking error tied to the operation whose backup statistics could not be created,
 * with no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToCreateBackupStatsError extends OperationBlockingError {
    public UnableToCreateBackupStatsError(ZEOperation mOp) {
        super(mOp, ErrorCode.UNABLE_TO_CREATE_BACKUP_STATS);
    }
}
