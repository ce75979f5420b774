/*
 * Operation-blocking error for a rejected purge retention, carrying the given day count as its
 * "days" detail.
 */
package com.jalretia.op.backup;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.OperationBlockingError;

public class InvalidPurgeRetention extends OperationBlockingError {
    public InvalidPurgeRetention(long retentionInDays) {
        super(ErrorCode.INVALID_DAY_RETENTION);
        this.setDetail("days", retentionInDays);
    }
}
