/*
 * Update-check error whose details can be given at construction or replaced later through
 * setMessage, while the no-argument form starts them as an empty string.
 */
package com.jalretia.lib.Error;

public class UnableToCheckUpdatesError extends ZxError {
    public UnableToCheckUpdatesError(String details) {
        super(ErrorCode.UNABLE_TO_CHECK_FOR_UPDATES);
        setDetail("details", details);
    }

    public UnableToCheckUpdatesError() {
        super(ErrorCode.UNABLE_TO_CHECK_FOR_UPDATES);
        setDetail("details", "");
    }

    public void setMessage(String msg) {
        setDetail("details", msg);
    }
}
