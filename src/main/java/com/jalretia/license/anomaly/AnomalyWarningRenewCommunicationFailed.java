/*
 * Warning anomaly that passes its renewal error and day count to WarningRenewCommunicationFailed.
 */
package com.jalretia.license.anomaly;

import com.jalretia.license.licenses.License;
import com.jalretia.notifications.Notification;
import com.jalretia.notifications.WarningRenewCommunicationFailed;

/**
 * Renewal warning after a failed renewal attempt. It carries the last renewal error and the days
 * left before the renewal expires.
 */
public class AnomalyWarningRenewCommunicationFailed extends LicenseAnomaly {
  /**
   * Used only to build the notification; equality depends on the day count alone.
   */
  private final License.LicenseRenewError mLastRenewException;
  private final long mDaysToRenewExpiration;

  public AnomalyWarningRenewCommunicationFailed(License.LicenseRenewError lastRenewException, long daysToRenewExpiration) {
    mLastRenewException = lastRenewException;
    mDaysToRenewExpiration = daysToRenewExpiration;
  }

  @Override
  public Notification createWarning() {
    return new WarningRenewCommunicationFailed(mLastRenewException, mDaysToRenewExpiration);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    // The cast is safe once super.equals has matched the exact class, so 7 days equals 7 days
    // whatever the errors are.
    return mDaysToRenewExpiration == ((AnomalyWarningRenewCommunicationFailed) o).mDaysToRenewExpiration;
  }

  @Override
  public int hashCode() {
    // Standard long-to-int fold: 7 days hashes to 7.
    return (int) (mDaysToRenewExpiration ^ (mDaysToRenewExpiration >>> 32));
  }
}
