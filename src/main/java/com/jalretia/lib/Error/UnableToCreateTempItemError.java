/*
 * Error with the UNABLE_TO_CREATE_TEMP_ITEM code and no further details.
 */
package com.jalretia.lib.Error;

public class UnableToCreateTempItemError extends ZxError {
    public UnableToCreateTempItemError() {
        super(ErrorCode.UNABLE_TO_CREATE_TEMP_ITEM);
    }
}
