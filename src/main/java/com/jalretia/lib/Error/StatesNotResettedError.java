/*
 * Error with the STATES_NOT_RESETTED code and no further details.
 */
package com.jalretia.lib.Error;

public class StatesNotResettedError extends ZxError {
    public StatesNotResettedError() {
        super(ErrorCode.STATES_NOT_RESETTED);
    }
}
