/*
 * The device policies an account can set, one constant for each policy of the provisioning
 * document. PolicyValue pairs a constant with its value, and PolicyValueSerializer writes the
 * constant's name() as the JSON key. Renaming a constant therefore changes the keys written to the
 * device row.
 */
package com.jalretia.mobile.v2.engine.actions.provision;

/**
 * The device policies of an EAS provisioning document (EASProvisionDoc).
 */
public enum PolicyType
{
  DevicePasswordEnabled,
  AlphanumericDevicePasswordRequired,
  DeviceEncryptionEnabled,
  MinDevicePasswordLength,
  MaxInactivityTimeDeviceLock,
  MaxDevicePasswordFailedAttempts,
  MaxAttachmentSize,
  AllowSimpleDevicePassword,
  DevicePasswordExpiration,
  DevicePasswordHistory,
  AllowStorageCard,
  AllowCamera,
  RequireDeviceEncryption,
  AllowUnsignedApplications,
  AllowUnsignedInstallationPackages,
  MinDevicePasswordComplexCharacters,
  AllowWiFi,
  AllowTextMessaging,
  AllowPOPIMAPEmail,
  AllowBluetooth,
  AllowIrDA,
  RequireManualSyncWhenRoaming,
  AllowDesktopSync,
  MaxCalendarAgeFilter,
  AllowHTMLEmail,
  MaxEmailAgeFilter,
  MaxEmailBodyTruncationSize,
  MaxEmailHTMLBodyTruncationSize,
  RequireSignedSMIMEMessages,
  RequireEncryptedSMIMEMessages,
  RequireSignedSMIMEAlgorithm,
  RequireEncryptionSMIMEAlgorithm,
  AllowSMIMEEncryptionAlgorithmNegotiation,
  AllowSMIMESoftCerts,
  AllowBrowser,
  AllowConsumerEmail,
  AllowRemoteDesktop,
  AllowInternetSharing
}
