/*
 * Reports a lapsed maintenance period by producing a new WarningMaintenancePeriodExpired
 * notification per request.
 */
package com.jalretia.license.anomaly;

import com.jalretia.notifications.Notification;
import com.jalretia.notifications.WarningMaintenancePeriodExpired;

public class AnomalyOutOfMaintenancePeriod extends LicenseAnomaly {
  @Override
  public Notification createWarning() {
    return new WarningMaintenancePeriodExpired();
  }
}
