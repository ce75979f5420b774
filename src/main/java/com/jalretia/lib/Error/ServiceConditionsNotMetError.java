/*
 * Error stating that the service conditions were not met, with the reason text kept as a detail.
 */
package com.jalretia.lib.Error;

public class ServiceConditionsNotMetError extends ZxError {
    public ServiceConditionsNotMetError(String reason) {
        super(ErrorCode.SERVICE_CONDITIONS_NOT_MET);
        setDetail("reason", reason);
    }
}
