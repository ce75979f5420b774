/*
 * Maps each provisioning PolicyType to the fixed integer code used for it in spec policies. The
 * single method is a stateless lookup that returns a code and writes nothing.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas121to141;

import com.jalretia.mobile.v2.as.encoders.commons.SpecPoliciesEncoder;
import com.jalretia.mobile.v2.engine.actions.provision.PolicyType;

public class SpecPoliciesEncoder121 implements SpecPoliciesEncoder
{
  @Override
  public int translateInWbml( PolicyType policyType )
  {
    // The codes follow neither the switch order nor a contiguous run: the password group uses 3598
    // to 3600 and 3604 to 3610, the rest run from 3611 to 3638, and no case returns 3601 to 3603.
    // Example: DeviceEncryptionEnabled returns 3600, between AlphanumericDevicePasswordRequired at
    // 3599 and MinDevicePasswordLength at 3604.
    switch( policyType )
    {
      case AllowStorageCard:
        return 3611;
      case AllowCamera:
        return 3612;
      case RequireDeviceEncryption:
        return 3613;
      case AllowUnsignedApplications:
        return 3614;
      case AllowUnsignedInstallationPackages:
        return 3615;
      case MinDevicePasswordComplexCharacters:
        return 3616;
      case AllowWiFi:
        return 3617;
      case AllowTextMessaging:
        return 3618;
      case AllowPOPIMAPEmail:
        return 3619;
      case AllowBluetooth:
        return 3620;
      case AllowIrDA:
        return 3621;
      case RequireManualSyncWhenRoaming:
        return 3622;
      case AllowDesktopSync:
        return 3623;
      case MaxCalendarAgeFilter:
        return 3624;
      case AllowHTMLEmail:
        return 3625;
      case MaxEmailAgeFilter:
        return 3626;
      case MaxEmailBodyTruncationSize:
        return 3627;
      case MaxEmailHTMLBodyTruncationSize:
        return 3628;
      case RequireSignedSMIMEMessages:
        return 3629;
      case RequireEncryptedSMIMEMessages:
        return 3630;
      case RequireSignedSMIMEAlgorithm:
        return 3631;
      case RequireEncryptionSMIMEAlgorithm:
        return 3632;
      case AllowSMIMEEncryptionAlgorithmNegotiation:
        return 3633;
      case AllowSMIMESoftCerts:
        return 3634;
      case AllowBrowser:
        return 3635;
      case AllowConsumerEmail:
        return 3636;
      case AllowRemoteDesktop:
        return 3637;
      case AllowInternetSharing:
        return 3638;
      case DevicePasswordEnabled:
        return 3598;
      case AlphanumericDevicePasswordRequired:
        return 3599;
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
      case DeviceEncryptionEnabled:
        return 3600;
      case DevicePasswordHistory:
        return 3610;
      // Any PolicyType without a case here, including one added to the enum later, ends in an
      // unchecked RuntimeException with no message, so a new constant needs its own case; a null
      // policyType throws NullPointerException at the switch itself.
      default:
        //Should never get here
        throw new RuntimeException();
    }
  }
}
