/*
 * Describes a Warning-level notification in the Expired subgroup, the same subgroup as the
 * expired-license notifications, holding no state and adding no template values.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

public class WarningMaintenancePeriodExpired implements Notification
{
  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "maintenance_period_expired";
  }

  /**
   * Property for notification upload.
   */
  @Override
  public String getTemplatePropertyKeyForUpload()
  {
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel()
  {
    return LicenseAnomalyLevel.Warning;
  }

  /**
   * Leaves the map untouched, so every instance renders the same template content.
   */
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
