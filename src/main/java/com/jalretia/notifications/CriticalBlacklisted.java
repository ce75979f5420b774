/*
 * Describes a blacklisted-license anomaly at Critical severity under the Blacklisted subgroup; it
 * holds no state, so every instance yields the same keys and adds nothing to the template.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

public class CriticalBlacklisted implements Notification
{
  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "failed_blacklisted";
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
    return LicenseAnomalyLevel.Critical;
  }

  /**
   * Leaves the map untouched, so the template for this key is rendered with no extra values.
   */
  @Override
  public void populateTemplateMap( Map<String,Object> templateMap )
  {

  }

  @Override
  public String getSubGroup()
  {
    return BLACKLISTED;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
