/*
 * Critical anomaly for a refused renewal; createWarning passes the stored refusal to
 * CriticalRenewRefused.
 */
package com.jalretia.license.anomaly;

import com.jalretia.license.licenses.License;
import com.jalretia.notifications.CriticalRenewRefused;
import com.jalretia.notifications.Notification;

/**
 * Lapsed renewal that the licensing server refused. It carries the refusal and the days since the
 * renewal expired.
 */
public class AnomalyCriticalRenewRefused extends LicenseAnomaly {
  /**
   * Feeds only the notification; equals and hashCode do not read it.
   */
  private final License.LicenseRenewError mLastRenewException;
  private final long mDaysSinceRenewExpiration;

  public AnomalyCriticalRenewRefused(License.LicenseRenewError lastRenewException, long daysSinceRenewExpiration) {
    mLastRenewException = lastRenewException;
    mDaysSinceRenewExpiration = daysSinceRenewExpiration;
  }

  @Override
  public Notification createWarning() {
    return new CriticalRenewRefused(mLastRenewException);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    // super.equals has already proven the same class, so the cast holds; two refusals with the
    // same day count compare equal.
    return mDaysSinceRenewExpiration == ((AnomalyCriticalRenewRefused) o).mDaysSinceRenewExpiration;
  }

  @Override
  public int hashCode() {
    // Folds the long into an int: 40 days hashes to 40.
    return (int) (mDaysSinceRenewExpiration ^ (mDaysSinceRenewExpiration >>> 32));
  }
}
