/*
 * Error with the UNABLE_TO_CHANGE_DEVICE_INFOS_ON_DB code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToChangeDeviceInfosOnDBError extends ZxError {
    public UnableToChangeDeviceInfosOnDBError() {
        super(ErrorCode.UNABLE_TO_CHANGE_DEVICE_INFOS_ON_DB);
    }
}
