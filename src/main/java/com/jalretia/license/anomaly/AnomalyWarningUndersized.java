/*
 * Carries a licensed-user quantity and a global account number into a WarningUndersized
 * notification that is built when a warning is requested.
 */
package com.jalretia.license.anomaly;

import com.jalretia.license.quantity.LicensedUsers;
import com.jalretia.notifications.Notification;
import com.jalretia.notifications.WarningUndersized;

public class AnomalyWarningUndersized extends LicenseAnomaly {
  /**
   * Both values are stored as given at construction and handed unchanged to every notification
   * this anomaly creates.
   */
  private final LicensedUsers mLicensedUsers;
  private final long mGlobalAccountNumber;

  public AnomalyWarningUndersized(LicensedUsers licensedUsers, long globalAccountNumber) {
    mLicensedUsers = licensedUsers;
    mGlobalAccountNumber = globalAccountNumber;
  }

  @Override
  public Notification createWarning() {
    return new WarningUndersized(mLicensedUsers, mGlobalAccountNumber);
  }
}
