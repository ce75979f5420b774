/*
 * Holds the number of days left before renewal expiry and turns it into a WarningRenew
 * notification. Equality requires the base-class check and then the same day count, so a set keeps
 * one of two anomalies that pass both.
 */
package com.jalretia.license.anomaly;

import com.jalretia.notifications.Notification;
import com.jalretia.notifications.WarningRenew;

public class AnomalyWarningRenew extends LicenseAnomaly {
  private final long mDaysToRenewExpiration;

  public AnomalyWarningRenew(long daysToRenewExpiration) {
    mDaysToRenewExpiration = daysToRenewExpiration;
  }

  @Override
  public Notification createWarning() {
    return new WarningRenew(mDaysToRenewExpiration);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Base-class equality must agree before the day count is compared, so any state LicenseAnomaly
    // compares also has to match.
    if (!super.equals(o)) {
      return false;
    }

    AnomalyWarningRenew that = (AnomalyWarningRenew) o;

    if (mDaysToRenewExpiration != that.mDaysToRenewExpiration) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit day count into 32 bits by XORing its high and low halves, so 30 days hashes
    // to 30.
    return (int) (mDaysToRenewExpiration ^ (mDaysToRenewExpiration >>> 32));
  }
}
