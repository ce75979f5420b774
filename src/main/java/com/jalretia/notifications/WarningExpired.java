/*
 * Describes a Warning-level notification in the Expired subgroup. It carries a day count fixed at
 * construction and exposes it to the template as daysToExpiration.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

public class WarningExpired implements Notification
{
  private final long mDaysToExpiration;

  public WarningExpired(long daysToExpiration)
  {
    mDaysToExpiration = daysToExpiration;
  }

  @Override
  public String getTemplatePropertyKeyForUpload()
  {
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_expire";
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel()
  {
    return LicenseAnomalyLevel.Warning;
  }

  @Override
  public void populateTemplateMap(Map<String, Object> templateMap)
  {
    // The long is autoboxed into the map with no range check, so zero or negative counts pass
    // through unchanged.
    templateMap.put("daysToExpiration", mDaysToExpiration);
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
