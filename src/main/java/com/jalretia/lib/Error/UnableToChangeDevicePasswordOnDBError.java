/*
 * Error with the UNABLE_TO_CHANGE_DEVICE_PASSWORD_ON_DB code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToChangeDevicePasswordOnDBError extends ZxError {
    public UnableToChangeDevicePasswordOnDBError() {
        super(ErrorCode.UNABLE_TO_CHANGE_DEVICE_PASSWORD_ON_DB);
    }

}
