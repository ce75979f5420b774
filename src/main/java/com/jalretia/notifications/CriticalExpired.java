/*
 * Describes an expired-license anomaly at Critical severity in the Expired subgroup, holding no
 * state and adding no template values.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

public class CriticalExpired implements Notification
{
  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "failed_expired";
  }

  /**
   * Returns a property key separate from the notification key, so an upload of this anomaly reads
   * a different template than the notification does.
   */
  @Override
  public String getTemplatePropertyKeyForUpload()
  {
    return "upload_failed_expired";
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel()
  {
    return LicenseAnomalyLevel.Critical;
  }

  @Override
  public void populateTemplateMap( Map<String,Object> templateMap )
  {
  }

  @Override
  public String getSubGroup()
  {
    return EXPIRED;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
