/*
 * Mobile authentication error with the SERVER_MISCONFIGURATION code and no details.
 */
package com.jalretia.lib.Error;

public class ServerMisconfigurationError extends MobileAuthenticationError {

    public ServerMisconfigurationError() {
        super(ErrorCode.SERVER_MISCONFIGURATION);
    }
}
