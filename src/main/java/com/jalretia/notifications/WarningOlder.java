/*
 * Describes a Warning-level notification in the Older subgroup with no state and no template
 * values, so all instances behave identically.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

public class WarningOlder implements Notification
{
  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_older_license";
  }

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
   * Nothing is added, so the template for warning_older_license is rendered as is.
   */
  @Override
  public void populateTemplateMap( Map<String,Object> templateMap )
  {

  }

  @Override
  public String getSubGroup()
  {
    return Notification.OLDER;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
