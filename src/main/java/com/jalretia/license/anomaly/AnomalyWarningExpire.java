/*
 * Warning anomaly that hands its day count to a WarningExpired notification.
 */
package com.jalretia.license.anomaly;

import com.jalretia.notifications.Notification;
import com.jalretia.notifications.WarningExpired;

/**
 * Expiration warning that carries the days left. Two instances are equal only when their day
 * counts match.
 */
public class AnomalyWarningExpire extends LicenseAnomaly {
  private final long mDaysToExpiration;

  public AnomalyWarningExpire(long daysToExpiration) {
    mDaysToExpiration = daysToExpiration;
  }

  @Override
  public Notification createWarning() {
    return new WarningExpired(mDaysToExpiration);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    // super.equals has checked the exact class, so the cast cannot fail.
    return mDaysToExpiration == ((AnomalyWarningExpire) o).mDaysToExpiration;
  }

  @Override
  public int hashCode() {
    // The high and low halves are XORed into an int: 3 days gives 3, and -1 gives 0.
    return (int) (mDaysToExpiration ^ (mDaysToExpiration >>> 32));
  }
}
