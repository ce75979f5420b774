/*
 * Builds a fixed, unmodifiable list of PolicyDescription entries that callers read through
 * getAttributes to produce device policy values. Most entries are plain attribute-to-policy
 * mappings made by add. Two are anonymous subclasses that override value: one derives its policy
 * from another attribute, and one can be silenced by a separate flag. @Singleton makes Guice hand
 * every injection point the same instance, so the list is built once and never changes.
 */
package com.jalretia.mobile.v2.engine.actions.provision;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.ProvisioningImp;

/**
 * The policies sent to a device, in the order of the provisioning document, each tied to the
 * zimbraMobilePolicy attribute that the admin sets with setProvisioning.
 */
@Singleton
public class PolicyDescriptionsProvider
{
  /**
   * An unmodifiable view over the list built in the constructor; any attempt to change it through
   * getAttributes throws UnsupportedOperationException.
   */
  private final List<PolicyDescription> mDescriptions;

  public PolicyDescriptionsProvider()
  {
    List<PolicyDescription> list = new ArrayList<PolicyDescription>();
    // A device password is required as soon as a minimum length is set.
    list.add(new PolicyDescription(PolicyType.DevicePasswordEnabled, ProvisioningImp.A_zimbraMobilePolicyMinDevicePasswordLength, PolicyDescription.Format.Number)
    {
      @Override
      public PolicyValue value(Account account)
      {
        String length = attributeValue(account);
        // Example: a stored length of "6" gives "1", "0" gives "0", and a missing attribute gives
        // a value-less policy; text that Integer.parseInt cannot read throws NumberFormatException
        // out of value. The Number format means the length arrives already trimmed and
        // unconverted.
        return new PolicyValue(getPolicyType(), length == null ? null : (Integer.parseInt(length) > 0 ? "1" : "0"));
      }
    });
    // A Boolean attribute, so stored TRUE/FALSE text is folded to 1/0.
    add(list, PolicyType.AlphanumericDevicePasswordRequired, ProvisioningImp.A_zimbraMobilePolicyAlphanumericDevicePasswordRequired, PolicyDescription.Format.Boolean);
    // DeviceEncryptionEnabled repeats RequireDeviceEncryption unless the admin suppresses it.
    list.add(new PolicyDescription(PolicyType.DeviceEncryptionEnabled, ProvisioningImp.A_zimbraMobilePolicyRequireDeviceEncryption, PolicyDescription.Format.Boolean)
    {
      @Override
      public PolicyValue value(Account account)
      {
        // getBooleanAttr defaults to false, so an account without the suppress flag falls through
        // to the inherited Boolean conversion of the encryption attribute.
        if( account.getBooleanAttr(ProvisioningImp.A_zimbraMobilePolicySuppressDeviceEncryption, false) )
        {
          return new PolicyValue(getPolicyType(), null);
        }
        return super.value(account);
      }
    });
    // Same attribute as DevicePasswordEnabled, but here the length itself is sent.
    add(list, PolicyType.MinDevicePasswordLength, ProvisioningImp.A_zimbraMobilePolicyMinDevicePasswordLength, PolicyDescription.Format.Number);
    add(list, PolicyType.MaxInactivityTimeDeviceLock, ProvisioningImp.A_zimbraMobilePolicyMaxInactivityTimeDeviceLock, PolicyDescription.Format.Number);
    add(list, PolicyType.MaxDevicePasswordFailedAttempts, ProvisioningImp.A_zimbraMobilePolicyMaxDevicePasswordFailedAttempts, PolicyDescription.Format.Number);
    // The only Boolean entry after the derived ones; every entry below sends the trimmed attribute
    // text as stored.
    add(list, PolicyType.AllowSimpleDevicePassword, ProvisioningImp.A_zimbraMobilePolicyAllowSimpleDevicePassword, PolicyDescription.Format.Boolean);
    add(list, PolicyType.DevicePasswordExpiration, ProvisioningImp.A_zimbraMobilePolicyDevicePasswordExpiration, PolicyDescription.Format.Number);
    add(list, PolicyType.DevicePasswordHistory, ProvisioningImp.A_zimbraMobilePolicyDevicePasswordHistory, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowStorageCard, ProvisioningImp.A_zimbraMobilePolicyAllowStorageCard, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowCamera, ProvisioningImp.A_zimbraMobilePolicyAllowCamera, PolicyDescription.Format.Number);
    // Reads the same attribute as DeviceEncryptionEnabled, but in Number format and without the
    // override, so the suppress flag does not affect it.
    add(list, PolicyType.RequireDeviceEncryption, ProvisioningImp.A_zimbraMobilePolicyRequireDeviceEncryption, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowUnsignedApplications, ProvisioningImp.A_zimbraMobilePolicyAllowUnsignedApplications, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowUnsignedInstallationPackages, ProvisioningImp.A_zimbraMobilePolicyAllowUnsignedInstallationPackages, PolicyDescription.Format.Number);
    add(list, PolicyType.MinDevicePasswordComplexCharacters, ProvisioningImp.A_zimbraMobilePolicyMinDevicePasswordComplexCharacters, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowWiFi, ProvisioningImp.A_zimbraMobilePolicyAllowWiFi, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowTextMessaging, ProvisioningImp.A_zimbraMobilePolicyAllowTextMessaging, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowPOPIMAPEmail, ProvisioningImp.A_zimbraMobilePolicyAllowPOPIMAPEmail, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowBluetooth, ProvisioningImp.A_zimbraMobilePolicyAllowBluetooth, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowIrDA, ProvisioningImp.A_zimbraMobilePolicyAllowIrDA, PolicyDescription.Format.Number);
    add(list, PolicyType.RequireManualSyncWhenRoaming, ProvisioningImp.A_zimbraMobilePolicyRequireManualSyncWhenRoaming, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowDesktopSync, ProvisioningImp.A_zimbraMobilePolicyAllowDesktopSync, PolicyDescription.Format.Number);
    add(list, PolicyType.MaxCalendarAgeFilter, ProvisioningImp.A_zimbraMobilePolicyMaxCalendarAgeFilter, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowHTMLEmail, ProvisioningImp.A_zimbraMobilePolicyAllowHTMLEmail, PolicyDescription.Format.Number);
    add(list, PolicyType.MaxEmailAgeFilter, ProvisioningImp.A_zimbraMobilePolicyMaxEmailAgeFilter, PolicyDescription.Format.Number);
    add(list, PolicyType.MaxEmailBodyTruncationSize, ProvisioningImp.A_zimbraMobilePolicyMaxEmailBodyTruncationSize, PolicyDescription.Format.Number);
    add(list, PolicyType.MaxEmailHTMLBodyTruncationSize, ProvisioningImp.A_zimbraMobilePolicyMaxEmailHTMLBodyTruncationSize, PolicyDescription.Format.Number);
    add(list, PolicyType.RequireSignedSMIMEMessages, ProvisioningImp.A_zimbraMobilePolicyRequireSignedSMIMEMessages, PolicyDescription.Format.Number);
    add(list, PolicyType.RequireEncryptedSMIMEMessages, ProvisioningImp.A_zimbraMobilePolicyRequireEncryptedSMIMEMessages, PolicyDescription.Format.Number);
    add(list, PolicyType.RequireSignedSMIMEAlgorithm, ProvisioningImp.A_zimbraMobilePolicyRequireSignedSMIMEAlgorithm, PolicyDescription.Format.Number);
    add(list, PolicyType.RequireEncryptionSMIMEAlgorithm, ProvisioningImp.A_zimbraMobilePolicyRequireEncryptionSMIMEAlgorithm, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowSMIMEEncryptionAlgorithmNegotiation, ProvisioningImp.A_zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowSMIMESoftCerts, ProvisioningImp.A_zimbraMobilePolicyAllowSMIMESoftCerts, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowBrowser, ProvisioningImp.A_zimbraMobilePolicyAllowBrowser, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowConsumerEmail, ProvisioningImp.A_zimbraMobilePolicyAllowConsumerEmail, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowRemoteDesktop, ProvisioningImp.A_zimbraMobilePolicyAllowRemoteDesktop, PolicyDescription.Format.Number);
    add(list, PolicyType.AllowInternetSharing, ProvisioningImp.A_zimbraMobilePolicyAllowInternetSharing, PolicyDescription.Format.Number);
    // The view is taken only after every add, and the mutable list itself is not stored.
    mDescriptions = Collections.unmodifiableList(list);
  }

  /**
   * Helper for entries that need no override of value.
   */
  private static void add(List<PolicyDescription> list, PolicyType type, String attribute, PolicyDescription.Format format)
  {
    list.add(new PolicyDescription(type, attribute, format));
  }

  /**
   * Returns the same unmodifiable list on every call, in the order the constructor added the
   * entries.
   */
  public List<PolicyDescription> getAttributes()
  {
    return mDescriptions;
  }
}
