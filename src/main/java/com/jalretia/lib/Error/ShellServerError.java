/*
 * Shell server error that uses the generic code unless a caller supplies a specific one.
 */
package com.jalretia.lib.Error;

public class ShellServerError extends ZxError {
    public ShellServerError() {
        super(ErrorCode.GENERIC_SHELL_SERVER_ERROR);
    }

    public ShellServerError(ErrorCode code) {
        super(code);
    }
}
