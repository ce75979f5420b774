/*
 * Rewraps a corrupted backup file exception as its try-fix variant, copying the file and account
 * details and keeping the original exception as the cause.
 */
package com.jalretia.lib.Error;

public class TryToFixBackupFileException extends ZxError {
    public TryToFixBackupFileException(CorruptedBackupFileException e) {
        super(getErrorCode(e));
        setDetail("file", e.getFile());
        setDetail("account", e.getAccount());
        initCause(e);
    }

    /**
     * Rethrows and catches e only to switch on its code: a missing file and a corrupted file map
     * to their try-fix codes, and any other code maps to UNKNOWN_ERROR.
     */
    private static ErrorCode getErrorCode(CorruptedBackupFileException e) {
        try {
            throw e;
        } catch (CorruptedBackupFileException zxError) {
            switch (zxError.getCode()) {
                case BACKUP_FILE_DOES_NOT_EXIST:
                    return ErrorCode.BACKUP_FILE_DOES_NOT_EXIST_TRY_FIX;
                case CORRUPTED_BACKUP_FILE:
                    return ErrorCode.CORRUPTED_BACKUP_FILE_TRY_FIX;
                default:
                    return ErrorCode.UNKNOWN_ERROR;
            }
        }
    }
}
