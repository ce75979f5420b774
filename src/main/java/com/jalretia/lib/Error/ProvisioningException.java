/*
 * Mobile authentication error carrying only the PROVISIONING_EXCEPTION code, with no extra
 * details.
 */
package com.jalretia.lib.Error;

public class ProvisioningException extends MobileAuthenticationError {

    public ProvisioningException() {
        super(ErrorCode.PROVISIONING_EXCEPTION);
    }
}
