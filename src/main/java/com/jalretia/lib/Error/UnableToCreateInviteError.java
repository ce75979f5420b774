/*
 * Error with the UNABLE_TO_CREATE_INVITE code and no further details.
 */
package com.jalretia.lib.Error;

public class UnableToCreateInviteError extends ZxError {
    public UnableToCreateInviteError() {
        super(ErrorCode.UNABLE_TO_CREATE_INVITE);
    }
}
