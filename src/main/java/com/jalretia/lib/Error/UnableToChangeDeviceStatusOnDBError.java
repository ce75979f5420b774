/*
 * Error with the UNABLE_TO_CHANGE_DEVICE_STATUS_ON_DB code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToChangeDeviceStatusOnDBError extends ZxError {
    public UnableToChangeDeviceStatusOnDBError() {
        super(ErrorCode.UNABLE_TO_CHANGE_DEVICE_STATUS_ON_DB);
    }
}
