/*
 * Describes a Warning-level notification in the Replace Perpetual subgroup, with no state and no
 * template values.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

public class WarningReplacePerpetual implements Notification
{
  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_replace_perpetual";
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
   * Empty body: the map passed in comes back unchanged, and every instance renders identical
   * content.
   */
  @Override
  public void populateTemplateMap( Map<String,Object> templateMap )
  {
  }

  @Override
  public String getSubGroup()
  {
    return REPLACE_PERPETUAL;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
