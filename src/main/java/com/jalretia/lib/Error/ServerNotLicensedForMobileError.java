/*
 * Mobile-not-enabled error carrying the SERVER_NOT_LICENSED_FOR_MOBILE_USE code and no details.
 */
package com.jalretia.lib.Error;

public class ServerNotLicensedForMobileError extends MobileNotEnabledError {
    public ServerNotLicensedForMobileError() {
        super(ErrorCode.SERVER_NOT_LICENSED_FOR_MOBILE_USE);
    }
}
