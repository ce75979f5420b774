package com.jalretia.license.anomaly;

import com.jalretia.notifications.Notification;

/**
 * One anomaly of a license. Anomalies of the same class are equal unless a subclass compares its
 * own state too, so a LicenseAnomalyList holds each kind once.
 */
public abstract class LicenseAnomaly {
  public abstract Notification createWarning();

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    return o != null && getClass() == o.getClass();
  }

  @Override
  public int hashCode() {
    return getClass().getName().hashCode();
  }
}
