/*
 * Volume creation failure error whose reason text is stored under the details key.
 */
package com.jalretia.lib.Error;

public class UnableToCreateVolumeError extends ZxError {
    public UnableToCreateVolumeError(String reason) {
        super(ErrorCode.UNABLE_TO_CREATE_VOLUME);
        setDetail("details", reason);
    }
}
