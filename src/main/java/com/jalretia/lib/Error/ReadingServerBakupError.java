/*
 * Error carrying the READING_SERVER_BACKUP_ERROR code and no further details.
 */
package com.jalretia.lib.Error;

public class ReadingServerBakupError extends ZxError {
    public ReadingServerBakupError() {
        super(ErrorCode.READING_SERVER_BACKUP_ERROR);
    }
}
