/*
 * Turns an expired-license anomaly into a new CriticalExpired notification on every createWarning
 * call.
 */
package com.jalretia.license.anomaly;

import com.jalretia.notifications.CriticalExpired;
import com.jalretia.notifications.Notification;

public class AnomalyCriticalExpired extends LicenseAnomaly {
  @Override
  public Notification createWarning() {
    return new CriticalExpired();
  }
}
