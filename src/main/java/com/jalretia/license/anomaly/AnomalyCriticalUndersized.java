/*
 * Carries a licensed-user quantity and a global account number into a CriticalUndersized
 * notification that is built when a warning is requested.
 */
package com.jalretia.license.anomaly;

import com.jalretia.license.quantity.LicensedUsers;
import com.jalretia.notifications.CriticalUndersized;
import com.jalretia.notifications.Notification;

public class AnomalyCriticalUndersized extends LicenseAnomaly {
  /**
   * Both values are stored as given at construction and passed unchanged to every notification
   * this anomaly creates.
   */
  private final LicensedUsers mLicensedUsers;
  private final long mGlobalAccountNumber;

  public AnomalyCriticalUndersized(LicensedUsers licensedUsers, long globalAccountNumber) {
    mLicensedUsers = licensedUsers;
    mGlobalAccountNumber = globalAccountNumber;
  }

  @Override
  public Notification createWarning() {
    return new CriticalUndersized(mLicensedUsers, mGlobalAccountNumber);
  }
}
