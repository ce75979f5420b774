/*
 * Maps a policy type to the numeric tag used to encode it. Ten policy types have their own tag,
 * and every other value falls to the default.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.mobile.v2.as.encoders.commons.SpecPoliciesEncoder;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyType;

public class SpecPoliciesEncoder120 implements SpecPoliciesEncoder {

    @Override
    //TODO refactor this
    public int translateInWbml(PolicyType policyType) {
        switch (policyType) {
            case DevicePasswordEnabled:
                return 3598;
            case AlphanumericDevicePasswordRequired:
                return 3599;
            case DeviceEncryptionEnabled:
                return 3600;
            case MinDevicePasswordLength:
                return 3604;
            case MaxInactivityTimeDeviceLock:
                return 3605;
            case MaxDevicePasswordFailedAttempts:
                return 3606;
            case MaxAttachmentSize:
                return 3607;
            case AllowSimpleDevicePassword:
                return 3608;
            case DevicePasswordExpiration:
                return 3609;
            case DevicePasswordHistory:
                return 3610;
            // Any policy type not listed above, including any value added to PolicyType later,
            // returns 0, which marks a type with no mapping here.
            default:
                return 0;
        }
    }

}
