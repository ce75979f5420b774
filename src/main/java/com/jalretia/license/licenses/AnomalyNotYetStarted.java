/*
 * Critical anomaly that carries the start date and hands it to CriticalNotYetStarted.
 */
package com.jalretia.license.licenses;

import com.jalretia.license.anomaly.LicenseAnomaly;
import com.jalretia.notifications.Notification;

import java.util.Calendar;

/**
 * License whose start date lies in the future. Two instances are equal when their start dates are.
 */
public class AnomalyNotYetStarted extends LicenseAnomaly {
  private final Calendar mStartDate;

  public AnomalyNotYetStarted(Calendar startDate) {
    mStartDate = startDate;
  }

  @Override
  public Notification createWarning() {
    return new CriticalNotYetStarted(mStartDate);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    Calendar other = ((AnomalyNotYetStarted) o).mStartDate;
    // Compares instants in milliseconds rather than using Calendar.equals, so the same moment in
    // two time zones is equal; two null dates are equal too.
    return mStartDate == null ? other == null : other != null && mStartDate.getTimeInMillis() == other.getTimeInMillis();
  }

  @Override
  public int hashCode() {
    // Hash of the millisecond value, which matches equals; a null date gives 0.
    return mStartDate == null ? 0 : Long.valueOf(mStartDate.getTimeInMillis()).hashCode();
  }
}
