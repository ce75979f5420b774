/*
 * License error carrying the UNABLE_TO_CREATE_LICENSE code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToCreateLicenseError extends LicenseError {
    public UnableToCreateLicenseError() {
        super(ErrorCode.UNABLE_TO_CREATE_LICENSE);
    }
}
