/*
 * Error with the UNABLE_TO_CREATE_SMS_ITEM code and no further details.
 */
package com.jalretia.lib.Error;

public class UnableToCreateSMSItemError extends ZxError {
    public UnableToCreateSMSItemError() {
        super(ErrorCode.UNABLE_TO_CREATE_SMS_ITEM);
    }
}
