/*
 * Wraps a remote failure as two plain strings, kept as the exception and error details.
 */
package com.jalretia.lib.Error;

public class RemoteExceptionError extends ZxError {

    public RemoteExceptionError(String exception, String error) {
        super(ErrorCode.REMOTE_EXCEPTION_ERROR);
        setDetail("exception", exception);
        setDetail("error", error);
    }
}
