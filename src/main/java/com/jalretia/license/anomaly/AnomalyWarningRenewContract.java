/*
 * Produces a new WarningRenewContract notification each time this contract-renewal anomaly is
 * turned into a warning.
 */
package com.jalretia.license.anomaly;

import com.jalretia.notifications.Notification;
import com.jalretia.notifications.WarningRenewContract;

public class AnomalyWarningRenewContract extends LicenseAnomaly {
  @Override
  public Notification createWarning() {
    return new WarningRenewContract();
  }
}
