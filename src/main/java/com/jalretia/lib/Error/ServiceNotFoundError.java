/*
 * Error with the SERVICE_NOT_FOUND code and no further details.
 */
package com.jalretia.lib.Error;

public class ServiceNotFoundError extends ZxError {
    public ServiceNotFoundError() {
        super(ErrorCode.SERVICE_NOT_FOUND);
    }
}
