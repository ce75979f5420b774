/*
 * Describes a Warning-level notification in the Renew Contract subgroup. That subgroup is separate
 * from Renew, so this notification is grouped apart from the other renewal notifications.
 */
package com.jalretia.notifications;

import com.jalretia.lib.ZEConfig;
import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

public class WarningRenewContract implements Notification
{
  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_renew_contract";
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

  @Override
  public void populateTemplateMap( Map<String,Object> templateMap )
  {
    // Only the current server name is supplied, read from configuration each time the map is
    // filled.
    templateMap.put("serverName", ZEConfig.getCurrentServer());
  }

  @Override
  public String getSubGroup()
  {
    return Notification.RENEW_CONTRACT;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
