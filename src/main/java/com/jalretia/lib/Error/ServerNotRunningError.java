/*
 * Error with the SERVER_NOT_RUNNING code and no further details.
 */
package com.jalretia.lib.Error;

public class ServerNotRunningError extends ZxError {
    public ServerNotRunningError() {
        super(ErrorCode.SERVER_NOT_RUNNING);
    }
}
