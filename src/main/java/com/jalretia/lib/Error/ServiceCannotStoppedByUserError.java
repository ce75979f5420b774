/*
 * Error with the SERVICE_CANNOT_STOPPED_BY_USER code and no details attached.
 */
package com.jalretia.lib.Error;

public class ServiceCannotStoppedByUserError extends ZxError {
    public ServiceCannotStoppedByUserError() {
        super(ErrorCode.SERVICE_CANNOT_STOPPED_BY_USER);
    }
}
