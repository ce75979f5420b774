/*
 * Maps a blacklisted-license anomaly to a new CriticalBlacklisted notification each time a warning
 * is requested.
 */
package com.jalretia.license.anomaly;

import com.jalretia.notifications.CriticalBlacklisted;
import com.jalretia.notifications.Notification;

public class AnomalyCriticalBlacklisted extends LicenseAnomaly {
  @Override
  public Notification createWarning() {
    return new CriticalBlacklisted();
  }
}
