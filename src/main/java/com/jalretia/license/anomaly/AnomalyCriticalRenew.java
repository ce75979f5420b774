/*
 * Critical anomaly for a lapsed renewal; createWarning builds a CriticalRenew that does not
 * include the day count.
 */
package com.jalretia.license.anomaly;

import com.jalretia.notifications.CriticalRenew;
import com.jalretia.notifications.Notification;

/**
 * Lapsed renewal. It carries the days since the renewal expired, so the anomaly changes (and is
 * notified again) day after day.
 */
public class AnomalyCriticalRenew extends LicenseAnomaly {
  private final long mDaysSinceRenewExpiration;

  public AnomalyCriticalRenew(long daysSinceRenewExpiration) {
    mDaysSinceRenewExpiration = daysSinceRenewExpiration;
  }

  @Override
  public Notification createWarning() {
    return new CriticalRenew();
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    // The cast cannot fail here, because super.equals already proved the exact class.
    return mDaysSinceRenewExpiration == ((AnomalyCriticalRenew) o).mDaysSinceRenewExpiration;
  }

  @Override
  public int hashCode() {
    // The usual fold of a long into an int: 5 days hashes to 5, and -1 hashes to 0.
    return (int) (mDaysSinceRenewExpiration ^ (mDaysSinceRenewExpiration >>> 32));
  }
}
